/*
 * Builds Runnable HTTP POST and GET tasks; the caller chooses the thread that runs them. A run
 * opens a connection with 5-second timeouts. For HTTPS it installs a TLS context that checks each
 * certificate's validity dates and then defers to the platform's default X509 trust manager. A
 * POST then sends its body, and a 200 response is read as one JSON object. The ResponseHandler
 * gets onSuccess only when that JSON has "status" 0; otherwise onFailure gets the server message,
 * the HTTP code or a negative pseudo-code for the exception that stopped the run.
 */
package util;

import android.content.Context;

import com.reyun.tracking.common.Logger;
import com.reyun.tracking.common.ReYunConst;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Http 请求客户端类
 *
 */

public class HttpClient {

    /**
     * Static factory holder only; instances are never created.
     */
    private HttpClient() {
    }

    /**
     * 创建Post请求。
     *
     * @param context
     * @param url
     * @param data JSONObject类型数据
     * @param responseHandler 请求返回结果处理接口
     *
     * @return Runnable 执行任务
     */
    public static Runnable createPostRequest (Context context,String url, JSONObject data,
            ResponseHandler responseHandler) {
        // Serializes the object once, when the task is built, so later changes to data are not
        // sent.
        return createPostRequest(context, url, data.toString(), responseHandler);
    }

    /**
     * 创建Post请求。
     *
     * @param context
     * @param url
     * @param data String类型数据
     * @param responseHandler 请求返回结果处理接口
     *
     * @return Runnable 执行任务
     */
    public static Runnable createPostRequest (Context context,String url, String data,
            ResponseHandler responseHandler) {
        return new PostTask(url, data, responseHandler);
    }

    /**
     * 创建Get请求。
     *
     * @param url
     * @param responseHandler 请求返回结果处理接口
     *
     * @return Runnable 执行任务
     */
    public static Runnable createGetRequest (String url, ResponseHandler responseHandler) {
        // No body and no context; the task only reads the response.
        return new GetTask(url, responseHandler);
    }

    /**
     * 获取系统默认的证书校验器
     */
    private static X509TrustManager systemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default set of trusted certificate
        // authorities.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Reached only if the factory returns no X509 manager; the tasks' catch blocks report this
        // as -4.
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }

    /**
     * 请求结果返回处理接口
     *
     *
     */
    public interface ResponseHandler {
        /**
         * 请求成功处理
         * @param status  请求后所收到的HttpStatus
         * @param response    请求后所收到的json数据
         */
        public void onSuccess(int status, JSONObject response);

        /**
         * 请求失败处理
         * @param e   错误详细信息
         * @param errorResponse   失败后所收到的json数据
         */
        public void onFailure(Throwable e, String errorResponse);
    }

    /**
     * Post执行任务
     *
     */
    private static class PostTask implements Runnable {

        /**
         * Fields are set once in the constructor and only read by run.
         */
        private String url;
        private String data;
        private ResponseHandler handler;

        public PostTask (String url, String data, ResponseHandler responseHandler) {
            this.url = url;
            this.data = data;
            this.handler = responseHandler;
        }

        @Override
        public void run() {

            try {
                Logger.e("Tracking", "========== POST Request Begin ==========");
                Logger.e("Tracking", "Request url:" + url);

                // A bad URL throws MalformedURLException here and is reported as -2.
                URL target = new URL(url);
                // openConnection does not connect yet, so the socket factory set below still
                // applies when the stream calls connect.
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.addRequestProperty ("Content-Type"   , "application/x-www-form-urlencoded");
                conn.addRequestProperty ("Accept-Charset" , "UTF-8");
                // Both limits are in milliseconds; a timeout surfaces as an IOException and is
                // reported as -3.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");

                // 校验服务端证书
                if (conn instanceof HttpsURLConnection) {
                    // Run for each HTTPS request, so the trust manager and SSL context are rebuilt
                    // every time.
                    final X509TrustManager systemTrust = systemTrustManager();
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                            throws CertificateException {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // These argument checks run before any certificate is examined.
                            if (chain == null || chain.length == 0) {
                                throw new IllegalArgumentException("parameter [chain] is not used");
                            }
                            if (authType == null || authType.length() == 0) {
                                throw new IllegalArgumentException("parameter [authType] is not used");
                            }

                            // checkValidity throws if the current time is outside a certificate's
                            // notBefore..notAfter range; any such failure becomes one generic
                            // CertificateException.
                            try {
                                for (X509Certificate cert : chain) {
                                    cert.checkValidity();
                                }
                            } catch (Exception e) {
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                            // Dates alone do not establish trust; this call checks the chain
                            // against the system's trusted authorities, so a chain is accepted
                            // only when it passes both checks.
                            systemTrust.checkServerTrusted(chain, authType);
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }}, null);
                    ((HttpsURLConnection)conn).setSSLSocketFactory(sslcontext.getSocketFactory());
                }

                /**
                 * 打印并发送data
                 */
                if (data != null) {
                    Logger.e("Tracking", "Request data:\n" + data);
                    // Must come before getOutputStream, which otherwise throws ProtocolException
                    // for a connection without output enabled.
                    conn.setDoOutput(true);
                    DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
                    // The body is sent as UTF-8 bytes, matching the Accept-Charset header.
                    dos.write(data.getBytes("UTF-8"));
                    dos.flush();
                    dos.close();
                }

                // Opening the input stream sends the request if it has not gone yet.
                // HttpURLConnection throws IOException here for error statuses, so those usually
                // end in the -3 branch rather than the non-200 branch below.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = null;
                // The status is read only after the input stream is open; the response has already
                // been received by then.
                int code = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    sb = new StringBuilder();
                    // Lines are joined with no separator. A body of
                    // "{\"status\":0,\n\"message\":\"ok\"}" still parses, because newlines between
                    // JSON tokens are only whitespace.
                    for (String temp = br.readLine(); temp != null; temp = br.readLine()) {
                        sb.append(temp);
                    }
                    //把服务器返回的json文本数据信息转换成json对象

                    JSONObject json = new JSONObject(sb.toString());
                    // The parsed object is reserialized for the log, so key order and spacing may
                    // differ from the raw body.
                    Logger.e("Tracking", "response json:" + json.toString());
                    /**
                     * status缺失或错误时默认为-1
                     */
                    int statusCode = json.optInt("status", -1);

                    // A missing or non-numeric status becomes -1 and fails. optInt also converts
                    // numeric strings, so {"status":"0"} succeeds. {"status":3,"message":"bad"}
                    // gives onFailure with "…response Code=3" and "bad".
                    if (statusCode == 0) {
                        this.handler.onSuccess(code, json);
                    } else {
                        // optString returns an empty string when "message" is absent.
                        this.handler.onFailure(new Exception("Request server failed! response Code=" + statusCode), json.optString("message"));
                    }
                } else {
                    // The body is not read here; e.g. a 204 gives errorResponse "response
                    // Code=204".
                    this.handler.onFailure(new Exception("Request http server failed!"), "response Code=" + code);
                }
            } catch (MalformedURLException e) {
                // Stack traces are printed only when the debug flag is set; the handler is
                // notified either way.
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // Negative pseudo-codes tell failure kinds apart, since none of these runs has an
                // HTTP status to report.
                this.handler.onFailure(e, "response Code=-2");
            } catch (IOException e) {
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // Covers connect and read timeouts, failed writes, error statuses from
                // getInputStream and TLS handshake failures, including rejected certificates.
                this.handler.onFailure(e, "response Code=-3");
            } catch (NoSuchAlgorithmException e) {
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // From SSLContext.getInstance or from systemTrustManager when no X509 manager
                // exists.
                this.handler.onFailure(e, "response Code=-4");
            } catch (KeyManagementException e) {
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // Thrown by sslcontext.init.
                this.handler.onFailure(e, "response Code=-5");
            } catch (JSONException e) {
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // The 200 body was not a valid JSON object, e.g. an empty body or an HTML page.
                this.handler.onFailure(e, "response Code=-6");
            } catch (Exception e) {
                if (ReYunConst.DEBUG) {
                    e.printStackTrace();
                }
                // This catch-all also catches a runtime exception thrown by handler.onSuccess, so
                // the handler can then also get onFailure for the same request.
                this.handler.onFailure(e, "response Code=-500");
            }
            // Reached after every outcome, because all exceptions are caught above.
            Logger.e("Tracking", "********** Request End **********");
        }

    }

    /**
     * Get执行任务
     *
     */
    private static class GetTask implements Runnable {

        /**
         * Set once in the constructor and only read by run.
         */
        private String url;
        private ResponseHandler handler;

        public GetTask (String url, ResponseHandler responseHandler) {
            this.url = url;
            this.handler = responseHandler;
        }

        @Override
        public void run() {

            // Logged before the try, so it appears even when the URL is malformed.
            Logger.e("Tracking", "========== GET Request Begin ==========");
            Logger.e("Tracking", "Request url:" + url);

            try {
                URL target = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Output is never enabled, so no request body is sent.
                conn.setRequestMethod("GET");

                // 校验服务端证书
                if (conn instanceof HttpsURLConnection) {
                    // Same certificate checks as PostTask: validity dates first, then the system
                    // trust manager.
                    final X509TrustManager systemTrust = systemTrustManager();
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                            throws CertificateException {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            if (chain == null || chain.length == 0) {
                                throw new IllegalArgumentException("parameter [chain] is not used");
                            }
                            if (authType == null || authType.length() == 0) {
                                throw new IllegalArgumentException("parameter [authType] is not used");
                            }

                            try {
                                for (X509Certificate cert : chain) {
                                    cert.checkValidity();
                                }
                            } catch (Exception e) {
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                            systemTrust.checkServerTrusted(chain, authType);
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }}, null);
                    ((HttpsURLConnection)conn).setSSLSocketFactory(sslcontext.getSocketFactory());
                }

                // As in PostTask, error statuses usually throw here and are reported as -3.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = null;
                int code = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    sb = new StringBuilder();
                    for (String temp = br.readLine(); temp != null; temp = br.readLine()) {
                        sb.append(temp);
                    }
                    //把服务器返回的json文本数据信息转换成json对象

                    JSONObject json = new JSONObject(sb.toString());
                    Logger.e("Tracking", "response json:" + json.toString());
                    /**
                     * status缺失或错误时默认为1
                     */
                    int statusCode = json.optInt("status", 1);

                    // A missing status defaults to 1 here, where PostTask uses -1; in both, only
                    // an explicit 0 succeeds.
                    if (statusCode == 0) {
                        this.handler.onSuccess(code, json);
                    } else {
                        this.handler.onFailure(new Exception("Request server failed! response Code=" + statusCode), json.optString("message"));
                    }
                } else {
                    this.handler.onFailure(new Exception("Request http server failed!"), "response Code=" + code);
                }
            } catch (MalformedURLException e) {
                // Same pseudo-codes as PostTask, but no debug stack traces and no closing log
                // line.
                this.handler.onFailure(e, "response Code=-2");
            } catch (IOException e) {
                this.handler.onFailure(e, "response Code=-3");
            } catch (NoSuchAlgorithmException e) {
                this.handler.onFailure(e, "response Code=-4");
            } catch (KeyManagementException e) {
                this.handler.onFailure(e, "response Code=-5");
            } catch (JSONException e) {
                this.handler.onFailure(e, "response Code=-6");
            }  catch (Exception e) {
                // Unexpected exceptions are reported as -999 here and as -500 in PostTask.
                this.handler.onFailure(e, "response Code=-999");
            }
        }
    }
}
