/*
 * Checks how failures turn into what the user sees and whether they end the sign-in. Exceptions go
 * through ErrorMsg.handleError, numeric NAS codes through ConnectionInfo.fromId and
 * APIAuthError.fromCode, and every ConnectionInfo and ErrorInfo value goes through
 * Utils.shouldLogout against an explicit expected set. The tests share no state and need no app or
 * NAS.
 */
package com.zalvono.DSdownload;

import static org.junit.Assert.assertEquals;

import android.accounts.NetworkErrorException;

import com.zalvono.DSdownload.Common.APIAuthError;
import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.Common.ErrorInfo;
import com.zalvono.DSdownload.net.UnSupportAPIException;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * What the user is told about a failed call, and whether it signs them out: an exception's exact
 * class or the NAS's error code picks the message, and only session, permission and API errors
 * end the sign-in.
 */
public class ErrorMsgTest {

    /**
     * Each exception must map to the same ConnectionInfo; the exception's simple class name is the
     * assertion message, so a failure names the exception that mapped wrongly.
     */
    private static void expect(ConnectionInfo info, Exception... errors) {
        for (Exception e : errors) {
            assertEquals(e.getClass().getSimpleName(), info, ErrorMsg.handleError(e));
        }
    }

    @Test
    public void exceptionsMapByTheirExactClass() {
        // Failures to reach the host at all: refused connection, unresolvable name, no HTTP
        // response, or Android's NetworkErrorException.
        expect(ConnectionInfo.ERR_NETWORK, new ConnectException(), new UnknownHostException(),
                new NoHttpResponseException("x"), new NetworkErrorException());
        // Both timeout kinds and an unsupported API are reported as a session timeout, not as a
        // network error.
        expect(ConnectionInfo.ERR_SESSION_TIMEOUT, new SocketTimeoutException(), new ConnectTimeoutException(),
                new UnSupportAPIException("SYNO.X"));
        expect(ConnectionInfo.ERR_SSL, new SSLHandshakeException("x"), new SSLException("x"), new CertificateException());
        // A certificate fingerprint mismatch gets its own value, kept apart from the general
        // ERR_SSL.
        expect(ConnectionInfo.ERR_CERT_FINGERPRINT, new CertificateFingerprintException("nas", "ab:cd"));
        // Not listed themselves, a subclass of a listed class included: the generic connection error.
        expect(ConnectionInfo.ERR_FAILED_CONNECTION, new SSLPeerUnverifiedException("x"), new IOException(),
                new IllegalStateException(), new ConnectionClosedException("x"));

        // The chosen value also carries the string resource the UI shows, so two values are
        // checked down to their message.
        assertEquals(R.string.str_connection_error, ErrorMsg.handleError(new IOException()).getStringResId());
        assertEquals(R.string.str_network_not_available, ErrorMsg.handleError(new ConnectException()).getStringResId());
    }

    @Test
    public void nasCodesMapToTheirErrorsAndUnknownCodesToTheGenericOne() {
        // Codes not in the table, such as 999 or -1, fall back to ERR_UNKNOWN rather than failing.
        assertEquals(ConnectionInfo.SUCCESS, ConnectionInfo.fromId(0));
        assertEquals(ConnectionInfo.ERR_NO_PERMISSION, ConnectionInfo.fromId(105));
        assertEquals(ConnectionInfo.ERR_SESSION_TIMEOUT, ConnectionInfo.fromId(106));
        assertEquals(R.string.str_error_session_timeout, ConnectionInfo.fromId(106).getStringResId());
        assertEquals(ConnectionInfo.WEBAPI_ERR_NO_APPPRIVILEGE, ConnectionInfo.fromId(160));
        assertEquals(ConnectionInfo.WEBAPI_ERR_DEST_NOT_EXIST, ConnectionInfo.fromId(403));
        assertEquals(ConnectionInfo.SYNODL_ERR_EMULE_DUP_LINK, ConnectionInfo.fromId(1915));
        assertEquals(ConnectionInfo.ERR_UNKNOWN, ConnectionInfo.fromId(999));
        assertEquals(ConnectionInfo.ERR_UNKNOWN, ConnectionInfo.fromId(-1));

        // Sign-in codes use their own table: 403 is OTP required here but
        // WEBAPI_ERR_DEST_NOT_EXIST in ConnectionInfo, and 106, a session timeout there, is
        // unknown here.
        assertEquals(APIAuthError.WEBAPI_AUTH_ERR_INVALID, APIAuthError.fromCode(400));
        assertEquals(R.string.str_login_error_account, APIAuthError.fromCode(400).getResId());
        assertEquals(APIAuthError.WEBAPI_AUTH_ERR_OTP_REQUIRE, APIAuthError.fromCode(403));
        assertEquals(APIAuthError.WEBAPI_AUTH_ERR_OTP_INVALID, APIAuthError.fromCode(404));
        assertEquals(APIAuthError.WEBAPI_AUTH_ERR_ACC_LOCKED, APIAuthError.fromCode(411));
        assertEquals(APIAuthError.ERR_UNKNOWN, APIAuthError.fromCode(106));
    }

    @Test
    public void onlySessionPermissionApiAndSslErrorsSignOut() {
        // The ten ConnectionInfo values that must sign the user out; any value outside this list
        // must not.
        List<ConnectionInfo> out = Arrays.asList(ConnectionInfo.ERR_UNKNOWN, ConnectionInfo.ERR_BAD_REQUEST,
                ConnectionInfo.ERR_NO_SUCH_API, ConnectionInfo.ERR_NO_SHCH_METHOD, ConnectionInfo.ERR_NOT_SUPPORT_VERSION,
                ConnectionInfo.ERR_NO_PERMISSION, ConnectionInfo.WEBAPI_ERR_NO_APPPRIVILEGE,
                ConnectionInfo.ERR_SESSION_TIMEOUT, ConnectionInfo.ERR_SESSION_INTERRUPT, ConnectionInfo.ERR_SSL);
        // Looping over values() covers every constant, so a newly added one must also fit the list
        // above or the test fails.
        for (ConnectionInfo info : ConnectionInfo.values()) {
            assertEquals(info.name(), out.contains(info), Utils.shouldLogout(info));
        }
        // EnumSet.range takes every constant declared from WEBAPI_ERR_UNKNOWN through
        // WEBAPI_ERR_NO_APPPRIVILEGE, inclusive, so the expected set depends on the declaration
        // order of ErrorInfo.
        EnumSet<ErrorInfo> errOut = EnumSet.range(ErrorInfo.WEBAPI_ERR_UNKNOWN, ErrorInfo.WEBAPI_ERR_NO_APPPRIVILEGE);
        for (ErrorInfo info : ErrorInfo.values()) {
            assertEquals(info.name(), errOut.contains(info), Utils.shouldLogout(info));
        }
    }
}
