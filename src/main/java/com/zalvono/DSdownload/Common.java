/*
 * Shared constants and small lookup enums for an Android download client: intent action strings,
 * intent-extra and preference keys, task status and error tokens, task option codes, and enums
 * that pair server codes or status tokens with sort values and string resource ids. Each lookup
 * method (fromPriority, fromStatus, fromId, fromCode) scans values() in declaration order, returns
 * the first match, and otherwise returns a fixed default member, so callers never get null back.
 * The same numeric code can mean different things in different enums, so a caller has to pick the
 * enum that matches the API which produced the code. needShowWizard is the only method that reads
 * stored state, through the default SharedPreferences.
 */
package com.zalvono.DSdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Common {

	public static final int APP_COOKIE_VERSION = 1;

	public static final int STAY_LOGIN_CURRENT_VERSION = 1;

	/**
	 * Two HTTP/HTTPS port pairs: in each pair the HTTPS port is the HTTP port plus one (5000/5001
	 * here, 8000/8001 below).
	 */
	public static final int ADMIN_HTTP_PORT = 5000;

	public static final int ADMIN_HTTPS_PORT = 5001;

	public static final int SRM_ADMIN_HTTP_PORT = 8000;

	public static final int SRM_ADMIN_HTTPS_PORT = 8001;

	/**
	 * Plain string tokens "exit", "yes" and "no".
	 */
	public static final String EXIT = "exit";

	public static final String YES = "yes";

	public static final String NO = "no";

	/**
	 * Every ACTION_* value is the package name "com.zalvono.DSdownload." followed by an uppercase
	 * suffix, so two actions never share a value.
	 */
	public static final String ACTION_SPLASH = "com.zalvono.DSdownload.SPLASH";

	public static final String ACTION_EMPTY = "com.zalvono.DSdownload.EMPTY";

	public static final String ACTION_LOGIN = "com.zalvono.DSdownload.LOGIN";

	public static final String ACTION_LOGIN_SETTINGS = "com.zalvono.DSdownload.LOGIN_SETTINGS";

	public static final String ACTION_MAIN = "com.zalvono.DSdownload.MAIN";

	public static final String ACTION_TASK_CREATE = "com.zalvono.DSdownload.TASK_CREATE";

	public static final String ACTION_TASK_DETAIL = "com.zalvono.DSdownload.TASK_DETAIL";

	public static final String ACTION_SETTINGS = "com.zalvono.DSdownload.SETTINGS";

	public static final String ACTION_TABLET_SETTINGS = "com.zalvono.DSdownload.TABLET_SETTINGS";

	public static final String ACTION_PROFILE = "com.zalvono.DSdownload.PROFILE";

	public static final String ACTION_BROWSER = "com.zalvono.DSdownload.BROWSER";

	public static final String ACTION_BOOKMARK = "com.zalvono.DSdownload.BOOKMARK";

	public static final String VERIFY_CERTIFICATE = "verify_certificate";

	public static final String KEY_FROM_LOGIN = "from_login";

	public static final String KEY_APP_COOKIE_STORE = "app_cookie_store";

	public static final String KEY_DOWNLOAD_URL = "downloadURL";

	public static final String KEY_DOWNLOAD_DEST = "downloadDestination";

	/**
	 * SETTINGS has the same value, "settings", as PREF_SETTINGS below, so the two names can be
	 * used interchangeably wherever the string itself is compared or used as a key.
	 */
	public static final String SETTINGS = "settings";

	public static final String SETTINGS_LOGIN_URL = "loginUrl";

	public static final String SETTINGS_ADDRESS = "address";

	/**
	 * Same value, "account", as PREF_ACCOUNT below.
	 */
	public static final String SETTINGS_ACCOUNT= "account";

	public static final String KEY_SEARCH_SORT_TYPE = "searchSortType";

	public static final String KEY_SEARCH_SORT_ORDER = "searchSortOrder";

	public static final String KEY_SEARCH_CATEGORY_LIST = "searchCategoryList";

	public static final String KEY_SELECTED_CATEGORY_ID = "selectedCategoryId";

	public static final String KEY_SELECTED_CATEGORY_TITLE = "selectedCategoryTitle";

	public static final String KEY_TASK_ID = "taskId";

	public static final String KEY_IS_EMULE = "isEmule";

	public static final String SAVE_PASSWORD_ENABLED = "save_password";

	public static final String SAVE_IP_ACCOUNT_ENABLED = "save_ip_account";

	public static final String PREF_BTSEARCH_SORT_ORDER = "btsearch_sort_order";

	public static final String PREF_BTSEARCH_SORT_TYPE = "btsearch_sort_type";

	public static final String PREF_TASK_FILTER_TYPE = "task_filter_type";

	public static final String PREF_SETTINGS = "settings";

	public static final String PREF_DOWNLOAD = "download";

	public static final String PREF_EMULE = "emule";

	public static final String PREF_ACCOUNT = "account";

	public static final String PREF_VERSION = "version";

	public static final String PREF_BT_MAX_DOWNLOAD = "bt_max_download";

	public static final String PREF_BT_MAX_UPLOAD = "bt_max_upload";

	public static final String PREF_HTTP_MAX_DOWNLOAD = "http_max_download";

	public static final String PREF_FTP_MAX_DOWNLOAD = "ftp_max_download";

	public static final String PREF_NZB_MAX_DOWNLOAD = "nzb_max_download";

	public static final String PREF_FTP_HTTP_MAX_DOWNLOAD = "ftp_http_max_download";

	public static final String PREF_EMULE_MAX_DOWNLOAD = "emule_max_download";

	public static final String PREF_EMULE_MAX_UPLOAD = "emule_max_upload";

	public static final String PREF_DS_ADDRESS = "ds_address";

	public static final String PREF_DOWNLOAD_DEST = "default_destination";

	/**
	 * The stored key string is "enabled"; the eMule counterpart below uses "emule_enabled", so the
	 * two flags live under different keys.
	 */
	public static final String PREF_DOWNLOAD_SCHEDULE = "enabled";

	public static final String PREF_EMULE_DOWNLOAD_DEST = "emule_default_destination";

	public static final String PREF_EMULE_DOWNLOAD_SCHEDULE = "emule_enabled";

	/**
	 * "bt" is also the value of SZ_TASK_TYPE_BT, and "nzb" below matches both SZ_TASK_PREFIX_NZB
	 * and SZ_TASK_SUFFIX_NZB.
	 */
	public static final String PREF_BT_CATGORY = "bt";

	public static final String PREF_NZB_CATGORY = "nzb";

	public static final String PREF_FTP_HTTP_CATGORY = "ftp_http";

	public static final String PREF_LOGIN_INFO_LOGOUT = "login_info_logout";

	/**
	 * Tags for the left and right fragments; a fragment can only be found again by tag if it was
	 * added under the same string.
	 */
	public static final String FRAGMENT_LEFT_TAG = "LatestLeftFragmentTag";

	public static final String FRAGMENT_RIGHT_TAG = "LatestRightFragmentTag";

	public static final String SZ_TASK_TYPE_BT = "bt";

	public static final String SZ_TASK_TYPE_EMULE = "emule";

	/**
	 * The lowercase status tokens that TaskStatus wraps; TaskStatus.fromStatus compares against
	 * them ignoring case, so "Seeding" and "seeding" resolve to the same member.
	 */
	public static final String SZ_TASK_STATUS_ERROR = "error";

	public static final String SZ_TASK_STATUS_PAUSED = "paused";

	public static final String SZ_TASK_STATUS_FILEHOSTING_WAITING = "filehosting_waiting";

	public static final String SZ_TASK_STATUS_WAITING = "waiting";

	public static final String SZ_TASK_STATUS_HASH_CHECKING = "hash_checking";

	public static final String SZ_TASK_STATUS_PRE_SEEDING = "pre_seeding";

	public static final String SZ_TASK_STATUS_SEEDING = "seeding";

	public static final String SZ_TASK_STATUS_EXTRACTING = "extracting";

	public static final String SZ_TASK_STATUS_FINISHED = "finished";

	public static final String SZ_TASK_STATUS_FINISHING = "finishing";

	public static final String SZ_TASK_STATUS_DOWNLOADING = "downloading";

	/**
	 * "unknown" is also the value of SZ_TASK_ERROR_UNKNOWN below, so the same text serves as both
	 * a status token and an error token.
	 */
	public static final String SZ_TASK_STATUS_UNKNOWN = "unknown";
	
	public static final String SZ_TASK_STATUS_CAPTCHA_NEEDED = "captcha_needed";

	/**
	 * Unlike the status tokens above, these error tokens are declared without final, so any code
	 * can reassign them at runtime; each one holds the lowercase token written on its line.
	 */
	public static String SZ_TASK_ERROR_FILE_NOT_EXIST = "file_not_exist";

	public static String SZ_TASK_ERROR_NOT_SUPPORT_TYPE = "not_supported_type";

	public static String SZ_TASK_ERROR_FTP_ENCRYPTION_NOT_SUPPORT_TYPE = "ftp_encryption_not_supported_type";

	public static String SZ_TASK_ERROR_DEST_DENIED = "destination_denied";

	public static String SZ_TASK_ERROR_DEST_NOT_EXIST = "destination_not_exist";

	public static String SZ_TASK_ERROR_DISK_FULL = "disk_full";

	public static String SZ_TASK_ERROR_QUOTA_REACHED = "quota_reached";

	public static String SZ_TASK_ERROR_EXCEED_MAX_TEMP_SIZE = "exceed_max_temp_size";

	public static String SZ_TASK_ERROR_EXCEED_MAX_DESTINATION_SIZE = "exceed_max_destination_size";

	public static String SZ_TASK_ERROR_EXCEED_MAX_FILE_SYSTEM_SIZE = "exceed_max_file_system_size";

	public static String SZ_TASK_ERROR_NAME_TOO_LONG = "name_too_long";

	public static String SZ_TASK_ERROR_TIMEOUT = "timeout";

	public static String SZ_TASK_ERROR_TRY_IT_LATER = "try_it_later";

	public static String SZ_TASK_ERROR_TORRENT_DUPLICATED = "torrent_duplicate";

	public static String SZ_TASK_ERROR_PRIVATE_VIDEO = "private_video";

	public static String SZ_TASK_ERROR_BROKEN_LINK = "broken_link";

	public static String SZ_TASK_ERROR_REQUIRE_PREMIUM_ACCOUNT = "required_premium_account";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED = "extract_failed";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED_WRONG_PASSWD = "extract_failed_wrong_password";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED_INVALID_ARCHIVE = "extract_failed_invalid_archive";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED_FOLDER_NOT_EXIST = "extract_failed_folder_not_exist";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED_QUOTA_REACHED = "extract_failed_quota_reached";

	public static String SZ_TASK_ERROR_EXTRACT_FAILED_DISK_FULL = "extract_failed_disk_full";

	public static String SZ_TASK_ERROR_UNKNOWN = "unknown";

	public static String SZ_TASK_ERROR_MISSING_PYTHON = "missing_python";

	public static String SZ_TASK_ERROR_NZB_MISSING_ARTICLE = "nzb_missing_article";
	
	public static String SZ_TASK_ERROR_ENCRYPT_NAME_TOO_LONG = "encrypted_name_too_long";
	
	public static String SZ_TASK_ERROR_TASK_ENCRYPTION = "task_encryption";

	/**
	 * Lowercase scheme-like tokens; "nzb" is listed both as a prefix here and as a suffix below.
	 */
	public static final String SZ_TASK_PREFIX_HTTP = "http";

	public static final String SZ_TASK_PREFIX_FTP = "ftp";

	public static final String SZ_TASK_PREFIX_MAGNET = "magnet";

	public static final String SZ_TASK_PREFIX_EMULE = "ed2k";

	public static final String SZ_TASK_PREFIX_QQDL = "qqdl";

	public static final String SZ_TASK_PREFIX_THUNDER = "thunder";

	public static final String SZ_TASK_PREFIX_FLASHGET = "flashget";

	public static final String SZ_TASK_PREFIX_NZB = "nzb";

	public static final String SZ_TASK_SUFFIX_BT = "torrent";

	public static final String SZ_TASK_SUFFIX_NZB = "nzb";

	/**
	 * Package-private priority tokens, reachable only from this package; TransferPriority pairs
	 * each one with a display string resource.
	 */
	static final String SZ_TRANSFER_PRIORITY_AUTO = "auto";

	static final String SZ_TRANSFER_PRIORITY_HIGH = "high";

	static final String SZ_TRANSFER_PRIORITY_LOW = "low";

	static final String SZ_TRANSFER_PRIORITY_NORMAL = "normal";

	static final String SZ_TRANSFER_PRIORITY_SKIP = "skip";

	/**
	 * Task option codes run from 1 to 11 with no gaps or repeats, so each code names exactly one
	 * option.
	 */
	public static final int OPTION_RESUME = 1;

	public static final int OPTION_PAUSE = 2;

	public static final int OPTION_FORCE_COMPLETE = 3;

	public static final int OPTION_DELETE = 4;

	public static final int OPTION_REFRESH_RSS_FEED = 5;

	public static final int OPTION_EDIT = 6;

	public static final int OPTION_EXTERNAL_LINK = 7;

	public static final int OPTION_DOWNLOAD = 8;

	public static final int OPTION_CHANGE_TASK_DEST = 9;

	public static final int OPTION_SKIP = 10;

	public static final int OPTION_CAPTCHA = 11;

	/**
	 * Reads "firstTimeInstall" from the default SharedPreferences and falls back to true when the
	 * key has never been stored, so a fresh install returns true until something writes false
	 * under that key.
	 */
	public static boolean needShowWizard(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("firstTimeInstall", true);
	}

	/**
	 * Sort values for TaskStatus.getOrder. Error through unknown take 1 to 12 in declaration
	 * order, while captcha-needed takes 0, so sorting tasks in ascending order puts a
	 * captcha-needed task ahead of an errored one (0 < 1).
	 */
	public static final int TASK_STATUS_INDEX_ERROR = 1;

	public static final int TASK_STATUS_INDEX_PAUSED = 2;

	public static final int TASK_STATUS_INDEX_FILEHOSTING_WAITING = 3;

	public static final int TASK_STATUS_INDEX_WAITING = 4;

	public static final int TASK_STATUS_INDEX_HASH_CHECKING = 5;

	public static final int TASK_STATUS_INDEX_PRE_SEEDING = 6;

	public static final int TASK_STATUS_INDEX_SEEDING = 7;

	public static final int TASK_STATUS_INDEX_EXTRACTING = 8;

	public static final int TASK_STATUS_INDEX_FINISHED = 9;

	public static final int TASK_STATUS_INDEX_FINISHING = 10;

	public static final int TASK_STATUS_INDEX_DOWNLOADING = 11;

	public static final int TASK_STATUS_INDEX_UNKNOWN = 12;
	
	public static final int TASK_STATUS_INDEX_CAPTCHA_NEEDED = 0;

	/**
	 * Key names for the stay-login preference entries; STAY_LOGIN_CURRENT_VERSION above is the
	 * integer value kept alongside them.
	 */
	public static final String STAY_LOGIN_SETTINGS = "stayLoginSettings";

	public static final String STAY_LOGIN_ENABLED = "stayLoginEnabled";

	public static final String STAY_LOGIN_VERSION = "stayLoginVersion";

	public static final String STAY_LOGIN_IS_HTTPS = "stayLoginIsHttps";

	public static final String STAY_LOGIN_ACCOUNT = "stayLoginAccount";

	public static final String STAY_LOGIN_PASSWORD = "stayLoginPassword";

	public static final String STAY_LOGIN_COOKIES = "stayLoginCookies";

	/**
	 * Explicit row-kind values: a header is 0 and an item is 1, the same as each member's ordinal.
	 */
	public static enum RSSItemType {
		RSS_ITEM_HEADER(0), RSS_ITEM_ITEM(1);

		private final int value;

		private RSSItemType(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/**
	 * Carries no explicit codes, so its only numeric identity is the declaration ordinal
	 * (GENERAL_FILE_NAME is 0, GENERAL_CREATE_TIME is 7); inserting or reordering members shifts
	 * every later ordinal.
	 */
	public enum GeneralInfo {
		GENERAL_FILE_NAME,
		GENERAL_DOWNLOAD_FOLDER,
		GENERAL_SIZE,
		GENERAL_USER_NAME,
		GENERAL_PRIORITY,
		GENERAL_URL,
		GENERAL_ED2K_LINK,
		GENERAL_CREATE_TIME
	}

	/**
	 * Ordinal-only like GeneralInfo: TRANSFER_STATUS is 0 and TRANSFER_TIME_LEFT is 5.
	 */
	public enum TransferInfo {
		TRANSFER_STATUS,
		TRANSFER_EMULE_SOURCES,
		TRANSFER_TRANSFERRED,
		TRANSFER_PROGRESS,
		TRANSFER_SPEED,
		TRANSFER_TIME_LEFT
	}
	
	/**
	 * Two-way split between general tasks (ordinal 0) and eMule tasks (ordinal 1).
	 */
	public enum TasksType{
		TASKS_TYPE_GENERAL,
		TASKS_TYPE_EMULE
	}

	/**
	 * Pairs each lowercase priority token with the string resource used to display it.
	 */
	public enum TransferPriority {
		PRIORITY_AUTO(SZ_TRANSFER_PRIORITY_AUTO, R.string.str_dl_priority_auto),
		PRIORITY_HIGH(SZ_TRANSFER_PRIORITY_HIGH, R.string.str_dl_priority_high),
		PRIORITY_LOW(SZ_TRANSFER_PRIORITY_LOW, R.string.str_dl_priority_low),
		PRIORITY_NORMAL(SZ_TRANSFER_PRIORITY_NORMAL, R.string.str_dl_priority_normal),
		PRIORITY_SKIP(SZ_TRANSFER_PRIORITY_SKIP, R.string.str_dl_priority_skip);

		private final String priority;
		private final int resId;

		private TransferPriority(String priority, int resId) {
			this.priority = priority;
			this.resId = resId;
		}

		public String getPriority() {
			return priority;
		}

		public int getResId() {
			return resId;
		}

		/**
		 * Linear, case-insensitive scan, so "HIGH" returns PRIORITY_HIGH. An unmatched token such
		 * as "urgent" falls through to PRIORITY_AUTO, and so does null, because
		 * String.equalsIgnoreCase(null) returns false.
		 */
		public static TransferPriority fromPriority(String priority) {
			for (TransferPriority p : TransferPriority.values()) {
				if (p.priority.equalsIgnoreCase(priority)) {
					return p;
				}
			}
			return PRIORITY_AUTO;
		}
	}

	/**
	 * Maps client-side error kinds to message resources. Several members share a resource (all
	 * four request/API/method/version errors use str_package_not_supported), and there is no
	 * lookup method, so a resource id cannot be turned back into a member.
	 */
	public enum ErrorInfo {
		ERROR_LOGIN_ADDRESS_EMPTY(R.string.str_Error_Login_Address_Empty),
		INVALID_DOWNLOAD_ED2K_LINK(R.string.str_invalid_download_ed2k_link),
		INVALID_DOWNLOAD_URLS(R.string.str_invalid_download_urls),
		INVALID_MIX_URLS(R.string.str_invalid_mixed_urls),
		ERROR_EMULE_DISABLED(R.string.str_error_emule_disabled),
		TASK_ACTION_FAILED(R.string.str_task_action_fail_description),
		WEBAPI_ERR_UNKNOWN(R.string.str_connection_error_desc),
        WEBAPI_ERR_BAD_REQUEST(R.string.str_package_not_supported),
        WEBAPI_ERR_NO_SUCH_API(R.string.str_package_not_supported),
        WEBAPI_ERR_NO_SHCH_METHOD(R.string.str_package_not_supported),
        WEBAPI_ERR_NOT_SUPPORT_VERSION(R.string.str_package_not_supported),
        WEBAPI_ERR_NO_PERMISSION(R.string.str_error_noprivilege),
        WEBAPI_ERR_SESSION_TIMEOUT(R.string.str_error_session_timeout),
        WEBAPI_ERR_SESSION_INTERRUPT(R.string.str_connection_error),
        WEBAPI_ERR_NO_APPPRIVILEGE(R.string.str_error_noprivilege),
        WEBAPI_BTSEARCH_ERR_COMMON(R.string.str_task_action_fail_description),
        WEBAPI_BTSEARCH_ERR_BAD_REQUEST(R.string.str_download_station_not_support),
        WEBAPI_BTSEARCH_ERR_PARSE(R.string.str_task_action_fail_description),
        WEBAPI_BTSEARCH_ERR_GET_CATEGORY(R.string.str_task_action_fail_description),
        WEBAPI_BTSEARCH_ERR_QUERY(R.string.str_task_action_fail_description),
        WEBAPI_BTSEARCH_ERR_GET_INFO(R.string.str_task_action_fail_description);

		private final int resId;

		private ErrorInfo(int resId) {
			this.resId = resId;
		}

		/**
		 * Returns only the string resource id; the caller resolves it to text through a Context.
		 */
		public int getStringResId() {
			return resId;
		}
	}

	/**
	 * Pairs a sort value from the TASK_STATUS_INDEX_* constants with its status token. getOrder
	 * differs from ordinal(): for the first eleven members it equals ordinal()+1,
	 * TASK_STATUS_CAPTCHA_NEED has ordinal 11 but order 0, and TASK_STATUS_UNKNOWN has ordinal 12
	 * and order 12.
	 */
	public enum TaskStatus {
		TASK_STATUS_ERROR(TASK_STATUS_INDEX_ERROR, SZ_TASK_STATUS_ERROR),
		TASK_STATUS_PAUSED(TASK_STATUS_INDEX_PAUSED, SZ_TASK_STATUS_PAUSED),
		TASK_STATUS_FILEHOSTING_WAITING(TASK_STATUS_INDEX_FILEHOSTING_WAITING, SZ_TASK_STATUS_FILEHOSTING_WAITING),
		TASK_STATUS_WAITING(TASK_STATUS_INDEX_WAITING, SZ_TASK_STATUS_WAITING),
		TASK_STATUS_HASH_CHECKING(TASK_STATUS_INDEX_HASH_CHECKING, SZ_TASK_STATUS_HASH_CHECKING),
		TASK_STATUS_PRE_SEEDING(TASK_STATUS_INDEX_PRE_SEEDING, SZ_TASK_STATUS_PRE_SEEDING),
		TASK_STATUS_SEEDING(TASK_STATUS_INDEX_SEEDING, SZ_TASK_STATUS_SEEDING),
		TASK_STATUS_EXTRACTING(TASK_STATUS_INDEX_EXTRACTING, SZ_TASK_STATUS_EXTRACTING),
		TASK_STATUS_FINISHED(TASK_STATUS_INDEX_FINISHED, SZ_TASK_STATUS_FINISHED),
		TASK_STATUS_FINISHING(TASK_STATUS_INDEX_FINISHING, SZ_TASK_STATUS_FINISHING),
		TASK_STATUS_DWONLOADING(TASK_STATUS_INDEX_DOWNLOADING, SZ_TASK_STATUS_DOWNLOADING),
		TASK_STATUS_CAPTCHA_NEED(TASK_STATUS_INDEX_CAPTCHA_NEEDED, SZ_TASK_STATUS_CAPTCHA_NEEDED),		
		TASK_STATUS_UNKNOWN(TASK_STATUS_INDEX_UNKNOWN, SZ_TASK_STATUS_UNKNOWN);
		
		private final int order;
		private final String status;

		private TaskStatus(int order, String status) {
			this.order = order;
			this.status = status;
		}

		/**
		 * Use this value rather than ordinal() when sorting, because the two disagree for the
		 * captcha-needed member.
		 */
		public int getOrder() {
			return order;
		}

		public String getStatus() {
			return status;
		}

		/**
		 * Every status token is distinct, so the first case-insensitive match is the only one;
		 * "Paused" returns TASK_STATUS_PAUSED. Null, an empty string or an unlisted token such as
		 * "queued" all return TASK_STATUS_UNKNOWN, the same member that the token "unknown"
		 * matches directly.
		 */
		public static TaskStatus fromStatus(String status) {
			for (TaskStatus s : TaskStatus.values()) {
				if (s.status.equalsIgnoreCase(status)) {
					return s;
				}
			}
			return TASK_STATUS_UNKNOWN;
		}
	}

	/**
	 * Row kinds for a file list: header 0 and item 1, equal to the ordinals.
	 */
	public enum TasKFileType {
		TASK_FILE_HEADER(0), TASK_FILE_ITEM(1);

		private final int value;

		private TasKFileType(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/**
	 * Row kinds 0 to 3 for the detail view, each equal to its member's ordinal.
	 */
	public enum TasKDetailType {
		TASK_DETAIL_HEADER(0), TASK_DETAIL_ITEM(1), TASK_DETAIL_DESTINATION(2), TASK_DETAIL_FILES(3);

		private final int value;

		private TasKDetailType(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/**
	 * Profile row kinds 0 to 2, each equal to its member's ordinal.
	 */
	public enum ProfileType {
		PROFILE_HEADER(0), PROFILE_HISTORY(1), PROFILE_DS_IN_LAN(2);

		private final int value;

		private ProfileType(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/**
	 * Maps numeric result codes to message resources, grouped as 0–10 for client-side connection
	 * results, 100–119 and 160 for general API errors, 402–404 for core errors, and 5600–5620 for
	 * file errors. Every id is unique within this enum. Ids 0–10 carry the same names and
	 * resources as in ConnectionInfo.
	 */
	public enum CoreFileConnectionInfo {
		SUCCESS(0, R.string.str_ok),
		ERR_FAILED_CONNECTION(1, R.string.str_connection_error),
		ERR_NETWORK(2, R.string.str_network_not_available),
		ERR_ACCOUNT(3, R.string.str_login_error_account),
		ERR_NORUNNING_STATION(4, R.string.str_download_package_not_found),
		ERR_DS_IS_UNAVAILABLE(5, R.string.str_connection_error_desc),
		ERR_FIRMWARE(6, R.string.str_login_dsm_not_support),
		ERR_PACKAGE_NOT_FOUND(7, R.string.str_download_package_not_found),
		ERR_FAILED_ACTION(8, R.string.str_task_action_fail_description),
		ERR_EMULE_DISABLED(9, R.string.str_error_emule_disabled),
		ERR_SSL(10, R.string.str_error_ssl),

		/**
		 * Unlike ConnectionInfo.ERR_UNKNOWN, which also uses code 100, this member shows
		 * str_error_unknown rather than str_connection_error_desc.
		 */
		WEBAPI_ERR_UNKNOWN(100, R.string.str_error_unknown),
		WEBAPI_ERR_BAD_REQUEST(101, R.string.str_package_not_supported),
		WEBAPI_ERR_NO_SUCH_API(102, R.string.str_package_not_supported),
		WEBAPI_ERR_NO_SUCH_METHOD(103, R.string.str_package_not_supported),
		WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, R.string.str_package_not_supported),
		WEBAPI_ERR_NO_PERMISSION(105, R.string.str_error_noprivilege),
		WEBAPI_ERR_SESSION_TIMEOUT(106, R.string.str_error_session_timeout),
		WEBAPI_ERR_SESSION_INTERRUPT(107, R.string.str_connection_error),
		/**
		 * Code 108 here is an upload-handling error, while in ConnectionInfo 108 is
		 * RELAY_ERR_DISABLED, so the caller has to know which enum applies before calling fromId.
		 */
		WEBAPI_ERR_HANDLE_UPLOAD(108, R.string.str_error_error_system),
		WEBAPI_ERR_PROCESS_RELAY(109, R.string.str_error_error_system),
		WEBAPI_ERR_PROCESS_ENTRY(110, R.string.str_error_error_system),
		WEBAPI_ERR_PROCESS_LIB(111, R.string.str_error_error_system),
		WEBAPI_ERR_COMPOUND_STOP(112, R.string.str_error_error_system),
		WEBAPI_ERR_COMPOUND_REJECT(113, R.string.str_error_error_system),
		WEBAPI_ERR_NO_REQUIRED_PARAM(114, R.string.str_error_invalid),
		WEBAPI_ERR_NOT_ALLOW_UPLOAD(115, R.string.str_error_invalid),
		WEBAPI_ERR_NOT_ALLOW_DEMO(116, R.string.str_error_error_system),
		WEBAPI_ERR_INTERNAL_ERROR(117, R.string.str_error_error_system),
		WEBAPI_ERR_PROCESS_NAME_ERROR(118, R.string.str_error_error_system),
		WEBAPI_ERR_SID_NOT_FOUND(119, R.string.str_error_error_system),
		
		WEBAPI_ERR_NO_APPPRIVILEGE(160, R.string.str_error_noprivilege),
		
		/**
		 * Code 402 means a missing share here, but a denied destination in ConnectionInfo and a
		 * privilege error in APIAuthError.
		 */
		WEBAPI_CORE_ERR_NO_SUCH_SHARE(402, R.string.str_error_no_such_share),
		WEBAPI_CORE_ERR_BAD_PARAMETERS(403, R.string.str_error_invalid),
		WEBAPI_CORE_ERR_NO_PERMISSION(404, R.string.str_error_privilege_not_enough),

		WEBAPI_CORE_ERR_FILE_INVALID_PATH(5600, R.string.str_error_no_path),
		WEBAPI_CORE_ERR_FILE_BAD_FILE_CONTENT(5601, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_OPEN(5602, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_READ(5603, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_WRITE(5604, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_FS_NOT_SUPPORTED(5605, R.string.str_error_privilege_not_enough),
		WEBAPI_CORE_ERR_FILE_CODEPAGE_CONVERT_FAIL(5606, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_CODEPAGE_LOST_INFORMATION(5607, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_ENCRYPTION_LONG_PATH(5608, R.string.str_error_encryption_long_path),
		WEBAPI_CORE_ERR_FILE_LONG_PATH(5609, R.string.str_error_long_path),
		WEBAPI_CORE_ERR_FILE_QUOTA_NOT_ENOUGH(5610, R.string.str_error_quota_not_enough),
		WEBAPI_CORE_ERR_FILE_SPACE_NOT_ENOUGH(5611, R.string.str_error_space_not_enough),
		WEBAPI_CORE_ERR_FILE_IO(5612, R.string.str_error_io),
		WEBAPI_CORE_ERR_FILE_PRIVILEGE_NOT_ENOUGH(5613, R.string.str_error_privilege_not_enough),
		WEBAPI_CORE_ERR_FILE_FS_RO(5614, R.string.str_error_fs_ro),
		WEBAPI_CORE_ERR_FILE_FILE_EXIST(5615, R.string.str_error_file_exist),
		WEBAPI_CORE_ERR_FILE_NO_PATH(5616, R.string.str_error_no_path),
		WEBAPI_CORE_ERR_FILE_DEST_NO_PATH(5617, R.string.str_error_error_system),
		WEBAPI_CORE_ERR_FILE_DISCONNECT_FROM_DC(5618, R.string.str_error_testjoin),
		WEBAPI_CORE_ERR_FILE_RESERVED_NAME(5619, R.string.str_error_reserved_name),
		WEBAPI_CORE_ERR_FILE_FAT_RESERVED_NAME(5620, R.string.str_error_fat_reserved_name);

		private final int id;
		private final int resId;

		private CoreFileConnectionInfo(int id, int resId) {
			this.id = id;
			this.resId = resId;
		}

		public int getId() {
			return id;
		}

		public int getStringResId() {
			return resId;
		}

		/**
		 * Exact-match scan over the unique ids; fromId(5611) returns
		 * WEBAPI_CORE_ERR_FILE_SPACE_NOT_ENOUGH. An unlisted id such as 999 returns
		 * WEBAPI_ERR_UNKNOWN (id 100), so callers cannot tell a real 100 from an unrecognised code
		 * by the member alone.
		 */
		public static CoreFileConnectionInfo fromId(int id) {
			for (CoreFileConnectionInfo c : CoreFileConnectionInfo.values()) {
				if (c.id == id) {
					return c;
				}
			}
			return WEBAPI_ERR_UNKNOWN;
		}
	}

	/**
	 * Maps codes from connection, general API and download-task requests to message resources:
	 * 0–12 client-side, 100–108 and 160 general, 400–409 task errors, 501, and 1900–1915. Every id
	 * is unique within this enum. Most of the 1900-range members share
	 * str_task_action_fail_description; 1915 instead shares the duplicate-file message with 409.
	 */
	public enum ConnectionInfo {
		SUCCESS(0, R.string.str_ok),
	    ERR_FAILED_CONNECTION(1, R.string.str_connection_error),
	    ERR_NETWORK(2, R.string.str_network_not_available),
	    ERR_ACCOUNT(3,R.string.str_login_error_account),
	    ERR_NORUNNING_STATION(4, R.string.str_download_package_not_found),
	    ERR_DS_IS_UNAVAILABLE(5, R.string.str_connection_error_desc),
	    ERR_FIRMWARE(6, R.string.str_login_dsm_not_support),
	    ERR_PACKAGE_NOT_FOUND(7, R.string.str_download_package_not_found),
	    ERR_FAILED_ACTION(8,R.string.str_task_action_fail_description),
	    ERR_EMULE_DISABLED(9,R.string.str_error_emule_disabled),
	    ERR_SSL(10,R.string.str_error_ssl),
	    ERR_PORTAL_PORT_INVALID(11, R.string.error_auth_port_invalid),
	    ERR_CERT_FINGERPRINT(12, R.string.error_certificate_is_replaced),
	        
	    /**
	     * Default member returned by fromId when no id matches.
	     */
	    ERR_UNKNOWN(100,R.string.str_connection_error_desc),
	    ERR_BAD_REQUEST(101,R.string.str_package_not_supported),
	    ERR_NO_SUCH_API(102,R.string.str_package_not_supported),
	    ERR_NO_SHCH_METHOD(103,R.string.str_package_not_supported),
	    ERR_NOT_SUPPORT_VERSION(104,R.string.str_package_not_supported),
	    ERR_NO_PERMISSION(105,R.string.str_error_noprivilege),
	    ERR_SESSION_TIMEOUT(106,R.string.str_error_session_timeout),
	    ERR_SESSION_INTERRUPT(107,R.string.str_connection_error),
	    RELAY_ERR_DISABLED(108,R.string.error_tunnel_disabled),
	    
	    WEBAPI_ERR_NO_APPPRIVILEGE(160,R.string.str_error_noprivilege),
		
	    WEBAPI_ERR_FILE_UPLOAD_FAILED(400, R.string.str_task_action_fail_description),
	    WEBAPI_ERR_MAX_TASK_REACHED(401,R.string.str_task_action_fail_description),
	    WEBAPI_ERR_DEST_DENY(402,R.string.str_download_task_dest_deny),
	    WEBAPI_ERR_DEST_NOT_EXIST(403,R.string.str_download_task_dest_not_exist),
	    WEBAPI_ERR_INVALID_TASK(404,R.string.str_task_action_fail_description),
	    WEBAPI_ERR_INVALID_ACTION(405,R.string.str_task_action_fail_description),
	    WEBAPI_ERR_NO_DEFAULT_DESTINATION(406,R.string.str_download_warning_select_share),
	    WEBAPI_ERR_DEST_SET_FAILED(407, R.string.str_task_action_fail_description),
	    WEBAPI_ERR_FILE_NOT_EXIST(408, R.string.str_task_action_fail_description),
	    WEBAPI_ERR_EMULE_DUPLICATED_LINK(409, R.string.str_error_task_queue_add_dup_file),
	    
        SYNODL_ERR_REQUEST_PARAMETER_INVALID(501, R.string.str_error_request_parameter_invalid),
        
        SYNODL_ERR_WRONG_URL(1900, R.string.str_task_action_fail_description),
        SYNODL_ERR_BAD_URLS_FOUND(1901, R.string.str_task_action_fail_description),
        SYNODL_ERR_ADD_LINK_ERROR_TITLE(1902, R.string.str_task_action_fail_description),
        SYNODL_ERR_WRONG_FILE_FORMAT(1903, R.string.str_task_action_fail_description),
        SYNODL_ERR_READ_NZB_FAILED(1904, R.string.str_task_action_fail_description),
        SYNODL_ERR_READ_TORRENT_FAILED(1905, R.string.str_task_action_fail_description),
        SYNODL_ERR_ADD_ED2K(1906, R.string.str_task_action_fail_description),
        SYNODL_ERR_SERVER_ERROR(1907, R.string.str_task_action_fail_description),
        SYNODL_ERR_DL_NOT_ENABLED(1908, R.string.str_task_action_fail_description),
        SYNODL_ERR_GET_TMP_FOLDER_FAILED(1909, R.string.str_task_action_fail_description),
        SYNODL_ERR_LIST_NOT_FOUND(1910, R.string.str_task_action_fail_description),
        SYNODL_ERR_RPC_FAILED(1911, R.string.str_task_action_fail_description),
        SYNODL_ERR_SET_UNZIP_PW_FAILED(1912, R.string.str_task_action_fail_description),
        SYNODL_ERR_BT_TASK_INACTIVE(1913, R.string.str_task_action_fail_description),
        SYNODL_ERR_EXCEED_FS_MAX_SIZE(1914, R.string.str_task_action_fail_description),
        SYNODL_ERR_EMULE_DUP_LINK(1915, R.string.str_error_task_queue_add_dup_file);

        private final int id;
		private final int resId;

		private ConnectionInfo(int id, int resId) {
			this.id = id;
			this.resId = resId;
		}

		public int getId() {
			return id;
		}

		public int getStringResId() {
			return resId;
		}

		/**
		 * Exact-match linear scan; fromId(406) returns WEBAPI_ERR_NO_DEFAULT_DESTINATION. An
		 * unlisted id such as 1916 or -1 returns ERR_UNKNOWN (100).
		 */
		public static ConnectionInfo fromId(int id) {
			for (ConnectionInfo c : ConnectionInfo.values()) {
				if (c.id == id) {
					return c;
				}
			}
			return ERR_UNKNOWN;
		}
	}
	
	/**
	 * Authentication result codes, 100 and then 400 to 411 with no gaps, each paired with a
	 * message resource. Both password-expired codes (408 and 409) show the same error_pwd_expired
	 * message.
	 */
	public enum APIAuthError {
        ERR_UNKNOWN(100,R.string.str_connection_error_desc),
        WEBAPI_AUTH_ERR_INVALID(400,R.string.str_login_error_account),
        WEBAPI_AUTH_ERR_DISABLED(401,R.string.str_error_noprivilege),
        WEBAPI_AUTH_ERR_PRIVILEGE(402,R.string.str_error_noprivilege),
        WEBAPI_AUTH_ERR_OTP_REQUIRE(403, R.string.enter_otp_code),
        WEBAPI_AUTH_ERR_OTP_INVALID(404, R.string.error_otp_incorrect),
        WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID(405, R.string.error_auth_port_invalid),
        WEBAPI_AUTH_ERR_OTP_ENFORCED(406,R.string.error_otp_enforced),
        WEBAPI_AUTH_ERR_MAX_TRIES(407, R.string.error_max_tries),
        WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE(408, R.string.error_pwd_expired),
        WEBAPI_AUTH_ERR_PWD_EXPIRED(409, R.string.error_pwd_expired),
        WEBAPI_AUTH_ERR_PWD_MUST_CHANGE(410, R.string.error_pwd_must_change),
        WEBAPI_AUTH_ERR_ACC_LOCKED(411, R.string.error_account_locked);
		
		private APIAuthError(int code, int resId){
			this.code = code;
			this.resId = resId;
		}
		
		/**
		 * Declared after the constructor and not final, but private and assigned only in the
		 * constructor, so each member keeps the values given on its declaration line.
		 */
		private int code;
		private int resId;

		public int getCode() {
			return code;
		}
		
		public int getResId() {
			return resId;
		}

		/**
		 * Returns the member whose code matches; fromCode(403) gives WEBAPI_AUTH_ERR_OTP_REQUIRE.
		 * Any other code, for example 399 or 412, returns ERR_UNKNOWN.
		 */
		public static APIAuthError fromCode(int code) {
			for(APIAuthError e : APIAuthError.values()){
				if(e.code == code){
					return e;
				}
			}
			return ERR_UNKNOWN;
		}
	}
}
