/*
 * Static helpers for a download client: they turn streams, epoch times, byte counts and speeds
 * into display strings, map a task status and its error text to a string and color resource pair,
 * check user-entered URL lists, file names and folder names, and decide whether a server Web API
 * version is usable. The Web API checks read the known-API table held by the WebAPI singleton,
 * which logout and exit reset before switching activity. The class keeps no state of its own apart
 * from constants. Cookie migration is serialized on the App class lock.
 */
package com.zalvono.DSdownload.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.Common.ErrorInfo;
import com.zalvono.DSdownload.Common.TaskStatus;
import com.zalvono.DSdownload.Common.TasksType;
import com.zalvono.DSdownload.Common.TransferPriority;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.EmptyGuardActivity;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.sylib.syhttp3.cookieStore.CookieMigrator;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {
	
	private static final String TAG = "Utils";
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and closes the stream in the finally
	 * block, even when a read fails. A null stream yields an empty string and no exception.
	 */
	static public String convertStreamToString(InputStream is) throws IOException 
	{
		if (is!=null) 
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}
	
	static public String convertLongToDateFmtString(long time, String timeFmt)
	{
		// The time is in milliseconds, as the Date constructor expects. The pattern uses the
		// device's default locale, and a new formatter is built on each call.
		Date d = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(timeFmt, Locale.getDefault());
		return sdf.format(d);
	}
	
	/**
	 * Returns the pair as (string resource, color resource). Gray plus the generic error string is
	 * the fallback, and the default branch keeps it. For UNKNOWN or ERROR the color is red, and
	 * the error text picks the string by case-insensitive match. Null text, or text that matches
	 * nothing, gives the generic error.
	 */
	public static Pair<Integer, Integer> getStatusResId(final TaskStatus eStatus, final String szErrStr) {
		int color = R.color.task_detail_value_gray;
		int resId = R.string.str_download_task_error;
		switch(eStatus) {
		case TASK_STATUS_FILEHOSTING_WAITING:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_filehosting_waiting;
			break;
		case TASK_STATUS_WAITING:
			color = R.color.wait_yellow;
			resId = R.string.str_download_task_waiting;
			break;
		case TASK_STATUS_DWONLOADING:
			color = R.color.downloading_green;
			resId = R.string.str_download_task_downloading;
			break;
		case TASK_STATUS_PAUSED:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_paused;
			break;
		case TASK_STATUS_FINISHING:
			color = R.color.finished_blue;
			resId = R.string.str_download_task_finishing;
			break;
		case TASK_STATUS_FINISHED:
			color = R.color.finished_blue;
			resId = R.string.str_download_task_finished;
			break;
		case TASK_STATUS_EXTRACTING:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_extracting;
			break;
		case TASK_STATUS_SEEDING:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_seeding;
			break;
		case TASK_STATUS_PRE_SEEDING:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_preseeding;
			break;
		case TASK_STATUS_HASH_CHECKING:
			color = R.color.task_detail_value_gray;
			resId = R.string.str_download_task_hash_checking;
			break;
		case TASK_STATUS_UNKNOWN:
		// For example, an ERROR task whose text matches the disk-full constant gets
		// (str_download_task_disk_full, error_red). All five extract-failure variants fall into
		// one shared string.
		case TASK_STATUS_ERROR:
			color = R.color.error_red;
			if (szErrStr == null) {
				resId = R.string.str_download_task_error;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_BROKEN_LINK)) { // handle Broken link
				resId = R.string.str_download_task_broken_link;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_BROKEN_LINK)) { // handle Broken link
				resId = R.string.str_download_task_broken_link;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_DEST_NOT_EXIST)) { // handle destination not exist
				resId = R.string.str_download_task_dest_not_exist;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_DEST_DENIED)) { // handle destination deny
				resId = R.string.str_download_task_dest_deny;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_DISK_FULL)) { // handle disk full
				resId = R.string.str_download_task_disk_full;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_QUOTA_REACHED)) { // handle quota reached
				resId = R.string.str_download_task_quota_reached;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_TIMEOUT)) { // handle timeout
				resId = R.string.str_download_task_timeout;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXCEED_MAX_FILE_SYSTEM_SIZE)) { // handle exceed max file system size
				resId = R.string.str_download_error_exceed_fs_max_size;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXCEED_MAX_DESTINATION_SIZE)) { // handle exceed max destination size
				resId = R.string.str_download_error_exceed_dest_fs_max_size_short;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXCEED_MAX_TEMP_SIZE)) { // handle exceed max temp size
				resId = R.string.str_download_error_exceed_temp_fs_max_size_short;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_ENCRYPT_NAME_TOO_LONG)) { // handle encrypt name too long
				resId = R.string.str_error_encryption_long_path;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_NAME_TOO_LONG)) { // handle name too long
				resId = R.string.str_error_long_path;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_TORRENT_DUPLICATED)) { // handle torrent duplicated
				resId = R.string.str_error_duplicate_torrent;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_FILE_NOT_EXIST)) { // handle file not exist
				resId = R.string.str_download_err_file_not_exist;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_REQUIRE_PREMIUM_ACCOUNT)) { // handle require premium account
				resId = R.string.str_premium_account_require_status;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_NOT_SUPPORT_TYPE)) { // handle not support type
				resId = R.string.str_not_support_type;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_TRY_IT_LATER)) { // handle try it later
				resId = R.string.str_download_error_try_it_later;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_TASK_ENCRYPTION)) { // handle task encryption
				resId = R.string.str_error_task_encryption;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_MISSING_PYTHON)) { // handle missing python
				resId = R.string.str_error_missing_python;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_PRIVATE_VIDEO)) { // handle private video
				resId = R.string.str_error_private_video;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_FTP_ENCRYPTION_NOT_SUPPORT_TYPE)) { // handle ftp encrption not support type
				resId = R.string.str_download_ftp_encrption_not_support_type;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED)) { // handle extract fail
				resId = R.string.str_download_error_extract_fail;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED_WRONG_PASSWD)) { // handle extract fail
				resId = R.string.str_download_error_extract_fail;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED_INVALID_ARCHIVE)) { // handle extract fail
				resId = R.string.str_download_error_extract_fail;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED_QUOTA_REACHED)) { // handle extract fail
				resId = R.string.str_download_error_extract_fail;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED_DISK_FULL)) { // handle extract fail
				resId = R.string.str_download_error_extract_fail;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_EXTRACT_FAILED_FOLDER_NOT_EXIST)) { // handle extract folder not exist
				resId = R.string.str_download_error_extract_failed_folder_not_exist;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_NZB_MISSING_ARTICLE)) { // handle nzb missing article
				resId = R.string.str_download_error_nzb_missing_article;
			} else if (szErrStr.equalsIgnoreCase(Common.SZ_TASK_ERROR_UNKNOWN)) { // handle unknown error
				resId = R.string.str_download_task_error;
			} else {
				resId = R.string.str_download_task_error;
			}
			break;
        // A task waiting for a captcha uses the same yellow as a plain waiting task.
        case TASK_STATUS_CAPTCHA_NEED:
            color = R.color.wait_yellow;
            resId = R.string.str_download_task_captcha_needed;
            break;
		default:
			break;
		}
		
		return new Pair<Integer, Integer>(resId, color);
	}	
	
	public static int getPriorityStringResId(final String szPrio) {
		// Resolution is done entirely by TransferPriority.fromPriority, so whatever it does with
		// an unknown or null code applies here too.
		return TransferPriority.fromPriority(szPrio).getResId();
	}
	
	public static String getTransferredString(final long nTransferSizeByte, final long nTotalSizeByte) {
		// The percentage is only added when the total is positive, so a zero total never causes
		// division by zero.
		String percentString = "";
		if (nTotalSizeByte > 0) {
			// Locale.ENGLISH keeps the decimal point a dot whatever the device language.
			percentString = String.format(Locale.ENGLISH, "(%.1f %%)", (double)nTransferSizeByte / (double)nTotalSizeByte * 100);
		}
		
		// Sizes always come out in KB or larger. For 512 of 2048 bytes the result is "0.50 KB /
		// 2.00 KB (25.0 %)". With nothing transferred yet, only the total is shown, such as "2.00
		// KB".
		if (nTransferSizeByte > 0) {
			return String.format(Locale.ENGLISH, "%s / %s %s", Utils.byteCountToDisplaySize(nTransferSizeByte), Utils.byteCountToDisplaySize(nTotalSizeByte), percentString);
		} else {
			return String.format("%s", Utils.byteCountToDisplaySize(nTotalSizeByte));
		}		
	}
	
	public static String getProgressString(final long nTransferSizeByte, final long nTotalSizeByte) {
		// For 1 of 3 bytes this gives "33.3 %". A zero or negative total returns null, so callers
		// must check for null before display.
		if (nTotalSizeByte > 0) {
			return String.format(Locale.ENGLISH, "%.1f %%", (double)nTransferSizeByte / (double)nTotalSizeByte * 100);
		} else {
			return null;
		}
	}
	
	public static String getTimeLeftString(final long nTransferSizeByte, final long nTotalSizeByte, final long nSpeedByte) {
		// Anything under 512 B/s gives null, so the divisor is never zero. For example, with 5120
		// bytes left at 1000 B/s the result is "5 s".
		if (nSpeedByte >= 512) {
			return getTimeLeftStringForSeconds((nTotalSizeByte - nTransferSizeByte) / nSpeedByte);
		} else {
			return null;
		}
	}
	
	public static boolean isValidTorrentFile(final String szTorrentFile) {
		// The check is a case-sensitive suffix test, so "a.TORRENT" is rejected. Null and empty
		// names return false.
		if (TextUtils.isEmpty(szTorrentFile)) {
			return false;
		} else if (szTorrentFile.endsWith(".torrent")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isValidNzbFile(final String szNZBFile){
		// Same case-sensitive suffix rule as the torrent check, applied to ".nzb".
		if (TextUtils.isEmpty(szNZBFile)) {
			return false;
		} else if (szNZBFile.endsWith(".nzb")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isValidDownloadStationFile(final String szFileName) {
		return isValidTorrentFile(szFileName) || isValidNzbFile(szFileName);
	}

	public static boolean isValidUrls(final TasksType eTasksType, final String szUrls) {
		// Lines are split on "\n" only. String.split drops trailing empty strings, so a final
		// newline adds no line, but an empty input still yields one empty element.
		final String[] aUrl = szUrls.split("\n");
		boolean bValid = true;
		switch (eTasksType) {
			case TASKS_TYPE_EMULE:
				for ( String url : aUrl) {
					if (!url.toLowerCase(Locale.getDefault()).startsWith("ed2k://")) {
						bValid = false;
						break;
					}
				}
			break;
			// General lists skip blank lines, and each other line must start with one of the
			// listed schemes, compared after lowercasing. A single unknown line makes the whole
			// list invalid.
			case TASKS_TYPE_GENERAL:
				for ( String url : aUrl) {
					if (url.trim().equalsIgnoreCase("")) {
						//do nothing on empty lines
					} else if (url.toLowerCase(Locale.getDefault()).startsWith("http://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("https://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("ftp://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("ftps://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("sftp://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("magnet:?")
						|| url.toLowerCase(Locale.getDefault()).startsWith("thunder://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("flashget://")
						|| url.toLowerCase(Locale.getDefault()).startsWith("file:///")
						|| url.toLowerCase(Locale.getDefault()).startsWith("qqdl://")) {
						//do nothing
					} else {
						bValid = false;
						break;
					}
				}

			break;
			// Task types other than eMule and general are not checked and always pass.
			default:
			break;
		}
		
		return bValid;
	}

	public static boolean isMixedUrls(final TasksType eTasksType, final String szUrls) {
		final String[] aUrl = szUrls.split("\n");
		boolean bMixed = false;
		switch (eTasksType) {
			case TASKS_TYPE_GENERAL:
				boolean bNonLocalUrls = false;
				boolean bLocalFileUrls = false;

				for ( String url : aUrl) {
					if (url.trim().equalsIgnoreCase("")) {
						//do nothing on empty lines
					} else if (url.toLowerCase(Locale.getDefault()).startsWith("http://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("https://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("ftp://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("ftps://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("sftp://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("magnet:?")
							|| url.toLowerCase(Locale.getDefault()).startsWith("thunder://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("flashget://")
							|| url.toLowerCase(Locale.getDefault()).startsWith("qqdl://")) {
						bNonLocalUrls = true;
					} else if (url.toLowerCase(Locale.getDefault()).startsWith("file:///")) {
						bLocalFileUrls = true;
					}

					// The check runs after every line, so the loop stops at the first line that
					// completes a mix.
					if (bNonLocalUrls && bLocalFileUrls) {
						bMixed = true;
						break;
					}
				}
			break;
			// Other task types are never reported as mixed.
			default:
			break;
		}
		return bMixed;
	}
	
	public static boolean isLocalFileUrl(final String szUrl) {
		// The comparison is case-insensitive, and null or empty input returns false.
		if (TextUtils.isEmpty(szUrl)) {
			return false;
		} else {
			return szUrl.toLowerCase(Locale.getDefault()).startsWith("file:///");
		}
	}

	public static boolean isLocalFileContentUrl(final String szUrl) {
		// Matches Android content-provider URIs case-insensitively. Null or empty input returns
		// false.
		if (TextUtils.isEmpty(szUrl)) {
			return false;
		} else {
			return szUrl.toLowerCase(Locale.getDefault()).startsWith("content://");
		}
	}
	
	public static boolean isValidDownloadUrls(final String szUrls) {
		// Unlike isValidUrls there is no blank-line skip, so an empty middle line or an empty
		// input makes the result false. Only magnet, thunder, flashget, qqdl and ed2k links are
		// accepted; http and ftp are not.
		final String[] aUrl = szUrls.split("\n");
		boolean bValid = true;

		for ( String url : aUrl) {
			if (url.toLowerCase(Locale.getDefault()).startsWith("magnet:?") 
					|| url.toLowerCase(Locale.getDefault()).startsWith("thunder://")
					|| url.toLowerCase(Locale.getDefault()).startsWith("flashget://")
					|| url.toLowerCase(Locale.getDefault()).startsWith("qqdl://")
					|| url.toLowerCase(Locale.getDefault()).startsWith("ed2k://")) {
				//do nothing
			} else {
				bValid = false;
				break;
			}
		}
		
		return bValid;
	}
	
	public static String getDateTimeString(final long nTimeSec) {
		// The input is in seconds and is multiplied by 1000 to get the milliseconds that
		// DateFormat expects. Style and locale follow the device.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(nTimeSec * 1000);
	}
	
	public static String getDateString(final long nTimeSec) {
		// Same seconds-to-milliseconds scaling as getDateTimeString, but only the date is shown.
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(nTimeSec * 1000);
	}
	
	/**
	 * Only the two largest units are shown, except the day form, which shows three. Each unit is
	 * found by integer division of what remains. Examples: 45 gives "45 s", 125 gives "2 m 5 s",
	 * 3725 gives "1 h 2 m", and 90061 gives "1 d 1 h 1 m".
	 */
	public static String getTimeLeftStringForSeconds(final long nSeconds) {
		String szTime = "";
		
		if (nSeconds < 60) {
			szTime = String.format(Locale.getDefault(), "%d s", nSeconds);
		} else if (nSeconds < 3600) {
			long nMinutes = (long)Math.floor(nSeconds / 60);
			long nSec = nSeconds - nMinutes * 60;
			szTime = String.format(Locale.getDefault(), "%d m %d s", nMinutes, nSec);
		} else if (nSeconds < 86400){
			long nHours = (long)Math.floor(nSeconds / 3600);
			long nMinutes = (long)Math.floor((nSeconds - nHours * 3600) / 60);
			szTime = String.format(Locale.getDefault(), "%d h %d m", nHours, nMinutes);
		} else {
			long nDays = (long)Math.floor(nSeconds / 86400);
			long nHours = (long)Math.floor(
				(nSeconds - nDays * 86400) /
				3600
			);
			long nMinutes = (long)Math.floor(
				(nSeconds - nDays * 86400 - nHours * 3600) /
				60
			);

			szTime = String.format(Locale.getDefault(), "%d d %d h %d m", nDays, nHours, nMinutes);
		}
		
		return szTime;
	}
	
	public static boolean shouldLogout(ConnectionInfo eConnectInfo) {
		// A null or any unlisted value returns false. This set, unlike the ErrorInfo overload,
		// also includes ERR_SSL.
		return  eConnectInfo == Common.ConnectionInfo.ERR_UNKNOWN ||
				eConnectInfo == Common.ConnectionInfo.ERR_BAD_REQUEST ||
				eConnectInfo == Common.ConnectionInfo.ERR_NO_SUCH_API ||
				eConnectInfo == Common.ConnectionInfo.ERR_NO_SHCH_METHOD ||
				eConnectInfo == Common.ConnectionInfo.ERR_NOT_SUPPORT_VERSION ||
				eConnectInfo == Common.ConnectionInfo.ERR_NO_PERMISSION ||
				eConnectInfo == Common.ConnectionInfo.WEBAPI_ERR_NO_APPPRIVILEGE ||
				eConnectInfo == Common.ConnectionInfo.ERR_SESSION_TIMEOUT ||
				eConnectInfo == Common.ConnectionInfo.ERR_SESSION_INTERRUPT ||
				eConnectInfo == Common.ConnectionInfo.ERR_SSL;
	}
	
	public static boolean shouldLogout(ErrorInfo eErrInfo) {
		// Same decision for ErrorInfo values. There is no SSL entry here, and null returns false.
		return  eErrInfo == Common.ErrorInfo.WEBAPI_ERR_UNKNOWN ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_BAD_REQUEST ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_NO_SUCH_API ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_NO_SHCH_METHOD ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_NOT_SUPPORT_VERSION ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_NO_PERMISSION ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_SESSION_TIMEOUT ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_NO_APPPRIVILEGE ||
				eErrInfo == Common.ErrorInfo.WEBAPI_ERR_SESSION_INTERRUPT;
	}
	
	public static String randomString(final int nStringLen) {
		// The alphabet has 64 characters, and each one is picked independently with
		// java.util.Random. A length of zero or less returns an empty string.
		char[] chars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	    StringBuffer sb = new StringBuffer();
	    Random random = new Random();
	    for (int i = 0; i < nStringLen; i++) {
	        char c = chars[random.nextInt(chars.length)];
	        sb.append(c);
	    }
	    return sb.toString();
	}
	
	/**
	 * Only the positive button logs out. The negative button has no listener, so it triggers
	 * nothing from this code.
	 */
	public static void showLogoutConfirm(final Context context) {
		(new CustomAlertDialog.Builder(context))
		.setTitle(R.string.str_logout)
		.setMessage(R.string.str_logout_confirm)
		.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout(context);
			}})
			.setNegativeButton(R.string.str_no, null)
			.show();
	}
	
	/**
	 * Same flow as the resource-based version, with caller-supplied title and message text.
	 */
	public static void showLogoutConfirm(final Context context, final String title, final String msg) {
		(new CustomAlertDialog.Builder(context))
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(context);
					}})
				.setNegativeButton(R.string.str_no, null)
				.show();
	}
	
	/**
	 * State is cleared before the activity switch, so the next screen starts with no known APIs,
	 * no relay records and reset preferences. The "logout" extra lets the receiving activity tell
	 * this path apart from exit.
	 */
	public static void logout(Context context) {
		//clear relay tunnel
		WebAPI.getInstance().resetKnownAPIs();
		RelayUtil.clearAllRelayRecords();
		//reset SharedPref
		DownloadSharedPreferences.getInstance(context).initPrefs();
		//activity switch
		Intent sIntent = new Intent("com.zalvono.DSdownload.EMPTY");
		Bundle extras = new Bundle();
		extras.putString("logout", "logout");
		sIntent.putExtras(extras);
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above the target if it is already in the
		// task.
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);
	}
	
	/**
	 * This clears the same API and relay state as logout but leaves preferences alone. It targets
	 * EmptyGuardActivity explicitly and passes an "exit" extra instead.
	 */
	public static void exit(Context context) {
		//clear relay tunnel
		WebAPI.getInstance().resetKnownAPIs();
		RelayUtil.clearAllRelayRecords();
		//activity switch
		Intent sIntent = new Intent(context, EmptyGuardActivity.class);		
		Bundle extras = new Bundle();
		extras.putString("exit", "exit");
		sIntent.putExtras(extras);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);
	}

	public static boolean needVerifyCertificate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag defaults to false when the key has never been written.
		return prefs.getBoolean("verify_certificate", false);
	}
	
	public static boolean isSupportedWebAPI(final String apiName, final int apiTargetVer) {
		// This depends on the known-API table, which logout and exit reset. An API not in the
		// table returns false.
		WebAPI.API webApi = WebAPI.getInstance().getKnownAPI(apiName);
		if(null == webApi){
			return false;
		}
		final int apiMaxVer = webApi.getMaxVersion();
		final int apiMinVer = webApi.getMinVersion();
		// The range is inclusive at both ends. For a min of 1 and a max of 3, targets 1, 2 and 3
		// pass, and 4 fails.
		return apiTargetVer <= apiMaxVer && apiTargetVer >= apiMinVer;
	}
	
	public static int getSupportedVersion(final int[] vers, final int desiredVer) {
		// The caller's array is sorted in place, so its order changes after the call.
		Arrays.sort(vers);
		// Returns the largest version not above the one desired. For {5, 1, 3} and a desired 4,
		// the result is 3. When every entry is higher, or the array is empty, the result is 1.
		for (int i = vers.length -1; i >= 0; --i) {
			if (desiredVer >= vers[i]) {
				return vers[i];
			}
		}
		return 1;
	}
	
    public static boolean isValidFolderName(final String folderName) {
    	// folderName must not be null, because trim is called on it directly.
    	String trimName = folderName.trim();
		// Names starting with "." already cover "." and "..". The "@eadir" check ignores case, and
		// surrounding whitespace is ignored everywhere.
		if (TextUtils.isEmpty(trimName) || trimName.contains("/") || trimName.contains(":") ||
				trimName.equalsIgnoreCase(".") || trimName.equalsIgnoreCase("..") ||
				trimName.equalsIgnoreCase("@eadir") || trimName.startsWith(".") ||
				trimName.startsWith("_")) {
			return false;
		} else {
			return true;
		}
	}
    
    public static boolean canEditDownloadDestination(final TaskModel sTaskModel) {
    	// Both Web APIs must support the required versions before the task status is even read.
    	if(!Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)
    			|| !Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION)) {
    		return false;
    	} else {
    		TaskStatus eTaskStatus = sTaskModel.getStatusCode(); 
    		// Editing is refused once a task is finished, finishing, extracting or seeding. Every
    		// other status, error and paused included, allows it.
    		return eTaskStatus != TaskStatus.TASK_STATUS_FINISHED && eTaskStatus != TaskStatus.TASK_STATUS_FINISHING && eTaskStatus != TaskStatus.TASK_STATUS_EXTRACTING && eTaskStatus != TaskStatus.TASK_STATUS_SEEDING;
    	}
    }
	
	
	/**
	 * The loop in byteCountToDisplaySize depends on this order, stepping up one unit per constant.
	 */
	enum SizeSuffix{
    	KB, MB, GB, TB, PB, EB, ZB, YB
    }
	
	/**
	 * Two decimal places are used when no scale is given.
	 */
	private static final int DISPLAY_SIZE_SCALE = 2;
	/**
	 * 1024 is a power of two, so dividing by it always gives a terminating decimal, and the
	 * unscaled BigDecimal.divide cannot throw.
	 */
	private static final BigDecimal KILO_DIVISOR = new BigDecimal(1024);
    /**
     * The value is always divided once into KB. It is then divided again while its rounded integer
     * part has more than three characters. For example, 5,000,000 bytes gives 4882.8125 KB, which
     * rounds to "4883" (four characters) and becomes 4.768… MB, shown as "4.77 MB". Zero gives
     * "0.00 KB", and 1,023,999 bytes becomes "0.98 MB".
     */
    public static String byteCountToDisplaySize(BigInteger byteSize, int scale) {
    	BigDecimal baseTransferSize = new BigDecimal(byteSize);
    	SizeSuffix prefix = SizeSuffix.KB;
    	for(SizeSuffix suffix: SizeSuffix.values()){
    		if(suffix.equals(SizeSuffix.KB)){
    			baseTransferSize = baseTransferSize.divide(KILO_DIVISOR);
    		}else{
    			if(baseTransferSize.setScale(0, RoundingMode.HALF_UP).toString().length() > 3){
        			baseTransferSize = baseTransferSize.divide(KILO_DIVISOR);
        		}else{
        			break;
        		}
    		}
    		prefix = suffix;
    	}
		// HALF_UP rounding is applied only here, at the end. Earlier steps keep the exact
		// quotient.
		return baseTransferSize.setScale(scale, RoundingMode.HALF_UP) + " " + prefix.toString();
    }
    
    public static String byteCountToDisplaySize(long byteSize, int scale) {
    	return byteCountToDisplaySize(BigInteger.valueOf(byteSize), scale);
    }
    	
    public static String byteCountToDisplaySize(long byteSize) {
    	return byteCountToDisplaySize(byteSize, DISPLAY_SIZE_SCALE);
    }

	public static void migrateEncryptCookie(Context context) {
		// Double-checked: the cheap check skips the lock when migration is already done, and the
		// second check under the App class lock stops two threads from migrating twice.
		if(CookieMigrator.isNeedMigrate(context, "app_cookie_store", 1)){
			synchronized (App.class) {
				if(CookieMigrator.isNeedMigrate(context, "app_cookie_store", 1)) {
					// A missing stored version counts as 0, meaning no migration has run yet.
					int oldVersion = CookieMigrator.getCookiePrefVersion(context, "app_cookie_store", 0);
					// Steps run from the stored version up to the target version 1. The version is
					// saved after each step, so a later call resumes after the last completed
					// step.
					for(int i = oldVersion; i < 1; ++i){
						switch (i){
							case 0:
								// Version 0 to 1 moves the cookie preferences into the
								// cipher-backed store.
								CookieMigrator.migrateToCipherPrefs(context, "cookieStore", "synoCookieStore", true);
								break;
						}
						CookieMigrator.updateCookieVersion(context, "app_cookie_store", i+1);
					}
				}
			}
		}
	}

    public static double getProgress(long transferred, long size){
        // Returns a fraction, not a percent: 250 of 1000 gives 0.25. A zero or negative size gives
        // 0 instead of dividing.
        return (size > 0) ? ((double) transferred / size) : 0;
    }

}
