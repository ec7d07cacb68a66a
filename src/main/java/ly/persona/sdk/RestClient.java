/*
 * Talks to the ad server over HTTP: each call builds an ApiRequest on the current environment's
 * base URL, adds auth headers carrying the session id, runs it through one lazily created
 * HttpClient and parses the reply. initialize must succeed first, since it is the only place the
 * session id is set; until then requests carry a null session. Request methods catch their
 * failures and return null or false, while error replies and exceptions are sent to /logError on a
 * TaskRunner worker, where a failure to report is only logged. downloadFile also caches files to
 * disk, resuming partial ones with a Range request.
 */
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.task.ConnectionInfo;
import ly.persona.sdk.task.TaskRunner;

final class RestClient {
  private HttpClient httpClient;
  /**
   * Source of the base URL for every request, error reports included.
   */
  private ApiEnvironment api = ApiConstants.DEFAULT_ENVIRONMENT;
  /**
   * Set only by a successful initialize and sent in every later request's auth headers; null
   * before that.
   */
  private String sessionId = null;


  protected RestClient() {
  }

  /**
   * Created on first use and then reused for every request.
   */
  final HttpClient getHttpClient() {
    if (httpClient == null) {
      httpClient = new HttpClient();
    }
    return httpClient;
  }

  /**
   * Posts the init body, keeps the parsed session id, and returns null when the request or parsing
   * fails. Exceptions here are only logged locally, unlike the other requests, which also send
   * them to /logError.
   */
  InitResult initialize() {
    InitResult initialization = null;
    try {
      ApiRequest request = new ApiRequest("POST", "/init");
      request.setBaseUrl(api.getBaseUrl());
      request.setDefaultHeaders();
      request.setJsonBody(InitResult.toRequestBody());
      request.setLogTag("INIT");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      initialization = InitResult.parse(buffer);
      // A null parse leaves any earlier session id in place.
      if (initialization != null) {
        sessionId = initialization.sessionId;
      }
      reportFailedResponse(initialization, request);
    } catch (Throwable e) {
      Logger.logExceptionWithMessage("RestClient", e);
    }
    return initialization;
  }

  @Nullable
  NativeAdResponse requestNative(String placementId, int numOfCampaigns, String creativeType, List<String> cachedCampaignIds) {
    NativeAdResponse nativeResponse = null;
    try {
      String connectionType = ConnectionInfo.getConnectionType();
      // The connection type is read at request time and sent with the placement, count, creative
      // type and cached campaign ids.
      CampaignParams param = new NativeAdResponse.CreativeParams(connectionType, placementId, numOfCampaigns, creativeType, cachedCampaignIds);
      ApiRequest request = new ApiRequest("GET", "/sdk/native");
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("NATIVE");
      request.setUrlParams(param.toParams());
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      nativeResponse = NativeAdResponse.parse(buffer);
      reportFailedResponse(nativeResponse, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Request of get native failed");
    }
    return nativeResponse;
  }

  @Nullable
  Campaign requestCampaigns(final String placementId, final int numOfCampaigns, List<String> cachedCampaignIds) {
    Campaign campaign = null;
    try {
      String connectionType = ConnectionInfo.getConnectionType();
      CampaignParams param = new CampaignParams(connectionType, placementId, numOfCampaigns, cachedCampaignIds);
      ApiRequest request = new ApiRequest("GET", "/campaigns");
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("CAMPAIGNS");
      request.setUrlParams(param.toParams());
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      campaign = Campaign.parse(buffer);
      reportFailedResponse(campaign, request);
    } catch (Throwable e1) {
      reportExceptionAsync(e1, "Request of get campaign failed");
    }
    return campaign;
  }

  @Nullable
  Response postImpressionStarted(String impressionId) {
    Response response = null;
    // An empty id returns null with no request and no error report; the click and finish posts do
    // the same.
    if(TextUtils.isEmpty(impressionId)) {
      return response;
    }
    try {
      ApiRequest request = new ApiRequest("POST", "/impressions/%s", impressionId);
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("IMPRESSIONS_STARTED");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      response = Response.parseResponse(buffer);
      reportFailedResponse(response, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Post of impression started failed");
    }
    return response;
  }

  @Nullable
  Response postImpressionClick(String impressionId, UrlMap<String, Object> urlMap) {
    // A null campaign id means no campaign tracking parameters are added.
    return postImpressionClick(null, impressionId, urlMap);
  }

  @Nullable
  Response postImpressionClick(String campaignId, String impressionId, UrlMap<String, Object> urlMap) {
    Response response = null;
    if(TextUtils.isEmpty(impressionId)) {
      return response;
    }
    try {

      ApiRequest request = new ApiRequest("POST",
                                          "/impressions/%s/click",
                                          impressionId);
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      if(!TextUtils.isEmpty(campaignId)) {
        UrlMap<String, Object> appWallUrlMap =
          NativeAdData.CampaignTracking.campaignParams(campaignId);
        // Adds into the caller's map, so the map passed in gains the campaign parameters too.
        urlMap.putAll(appWallUrlMap);
      }
      request.setUrlParams(urlMap);
      request.setLogTag("IMPRESSIONS_CLICK");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      response = Response.parseResponse(buffer);
      reportFailedResponse(response, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Post of impression click failed");
    }
    return response;
  }

  @Nullable
  Response postImpressionFinished(String impressionId) {
    Response response = null;
    if(TextUtils.isEmpty(impressionId)) {
      return response;
    }
    try {
      ApiRequest request = new ApiRequest("POST",
                                          "/impressions/%s/finished",
                                          impressionId);
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("IMPRESSIONS_FINISHED");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      response = Response.parseResponse(buffer);
      reportFailedResponse(response, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Post of impression finished failed");
    }
    return response;
  }

  boolean canView(String placementId) {
    boolean canView = false;
    if (!TextUtils.isEmpty(placementId)) {
      try {
        ApiRequest request = new ApiRequest("GET", "/canView/%s", placementId);
        request.setBaseUrl(api.getBaseUrl());
        request.setAuthHeaders(sessionId);
        request.setLogTag("CAN_VIEW");
        HttpClient.HttpResponse buffer = getHttpClient().execute(request);
        // Only a body reading "true", in any letter case, gives true; a null body, an error reply
        // or any other text gives false. The status code is not checked.
        canView = Boolean.valueOf(buffer.getBody());
      } catch (Throwable e) {
        reportExceptionAsync(e, "Check CanView of campaign failed");
      }
    }
    return canView;
  }

  /**
   * Same check as canView on the reward path; AdPresenter passes its ad id here.
   */
  boolean canReward(String placementId) {
    boolean canReward = false;
    if (!TextUtils.isEmpty(placementId)) {
      try {
        ApiRequest request = new ApiRequest("GET", "/canReward/%s", placementId);
        request.setBaseUrl(api.getBaseUrl());
        request.setAuthHeaders(sessionId);
        request.setLogTag("CAN_REWARD");
        HttpClient.HttpResponse buffer = getHttpClient().execute(request);
        canReward = Boolean.valueOf(buffer.getBody());
      } catch (Throwable e) {
        reportExceptionAsync(e, "Check CanReward of campaign failed");
      }
    }
    return canReward;
  }

  @Nullable
  PopupResponse getPopupOffers(String placementId) {
    PopupResponse popupOffer = null;
    if (TextUtils.isEmpty(placementId)) {
      return popupOffer;
    }
    try {
      ApiRequest request = new ApiRequest("GET", "/offers/%s", placementId);
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("POPUP_OFFERS");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      popupOffer = PopupResponse.parse(buffer);
      reportFailedResponse(popupOffer, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Download Popup Offers failed");
    }
    return popupOffer;
  }

  @Nullable
  NativeAdData getAppWall(String placementId) {
    NativeAdData appWall = null;
    if (TextUtils.isEmpty(placementId)) {
      return appWall;
    }

    try {
      // The placement goes in the query string, not in the path.
      ApiRequest request = new ApiRequest("GET", "/appWall/");
      request.setBaseUrl(api.getBaseUrl());
      request.setAuthHeaders(sessionId);
      request.setLogTag("APP_WALL");
      request.setUrlParams(NativeAdData.placementParams(placementId));
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      appWall = NativeAdData.fromResponse(buffer);
      reportFailedResponse(appWall, request);
    } catch (Throwable e) {
      reportExceptionAsync(e, "Download App Wall failed");
    }
    return appWall;
  }

  @Nullable
  public String getEndCardHtml(String url) {
    String html = null;
    if(TextUtils.isEmpty(url))
      return html;
    try{
      ApiRequest request = new ApiRequest();
      // The caller's whole address goes in as the url with an empty base, unlike the other
      // requests, which add a path to the environment's base.
      request.setBaseUrl("");
      request.setUrl(url);
      request.setAuthHeaders(sessionId);
      request.setLogTag("END_CARD");
      HttpClient.HttpResponse buffer = getHttpClient().execute(request);
      // Only a successful body is passed on; a failed reply is reported instead.
      if(HttpClient.HttpResponse.isSuccessful(buffer)){
        html = buffer.getBody();
      } else {
        Response response = Response.fromBuffer(buffer);
        reportFailedResponse(response, request);
      }
    }catch (Throwable e) {
      reportExceptionAsync(e, "HTML downloading is failed");
    }
    return html;
  }

  /**
   * Saves url into outputFolder/fileName and returns true when the file is complete or already
   * was, false on a bad status, an exception or an interrupt. A file cut short by an interrupt is
   * kept, so a later call can resume it.
   */
  boolean downloadFile(URL url, File outputFolder, String fileName) {
    Logger.logDebug("Starting file downloading...");
    boolean result = true;
    try {
      if (!outputFolder.exists()) {
        Logger.logDebug("check folder");
        // mkdirs also returns false when the folder appeared in the meantime, so only a
        // still-missing folder ends the call.
        if (!outputFolder.mkdirs()) {
          Logger.logDebug("Can't create cache directory. File: " + outputFolder
                              + "\nexists: " + outputFolder.exists());
          if (!outputFolder.exists()) {
            return false;
          }
        }
      }

      HttpURLConnection connection = getHttpClient().openConnection(url);
      long downloaded = 0;
      File file = new File(outputFolder, fileName);
      // For example, 400 bytes on disk with a reported size of 1000 reopen the connection asking
      // for bytes=400-; with a reported size of 400 or less the file counts as done.
      if (file.exists()) {
        downloaded = file.length();
        long fileSize = connection.getContentLength();
        Logger.logDebug("Downloaded: " + downloaded + "    Size: " + fileSize);
        // An existing file at least as long as the reported size is treated as already downloaded;
        // when the size is unknown (-1) the file is downloaded again from the start.
        if (fileSize < 0) {
          downloaded = 0;
        } else if (downloaded >= fileSize) {
          Logger.logDebug("Wiping file");
          connection.disconnect();
          return true;
        } else {
          try {
            // Reading the length has started the connection, so the Range header goes on a new one.
            connection.disconnect();
            connection = getHttpClient().openConnection(url);
            connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            Logger.logDebug("Resuming from :" + file.length());
          } catch (Throwable e1) {
            //delete file and download it again
            file.delete();
          }
        }
      }

      int responseCode = connection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK
          || responseCode == HttpURLConnection.HTTP_PARTIAL) {
        // Example: 400 bytes kept and a 206 reply of 600 bytes give 1000; the value is only
        // logged.
        float totalLength = downloaded + connection.getContentLength();
        Logger.logDebug("Total Length" + totalLength);
        connection.connect();
        InputStream in = connection.getInputStream();
        FileOutputStream fos = null;
        try {
          // A 200 reply carries the whole file, also when the server ignores Range, so it
          // truncates the file; a 206 reply is appended so the existing bytes stay.
          if (responseCode == HttpURLConnection.HTTP_OK) {
            fos = new FileOutputStream(file);
          } else {
            fos = new FileOutputStream(file, true);
          }
          byte data[] = new byte[8192];
          int x;
          while ((x = in.read(data)) >= 0) {
            // Thread.interrupted clears the flag while checking it, and the bytes already written
            // stay in the file.
            if (Thread.interrupted()) {
              result = false;
              Logger.logWarning("Caching interrupted.");
              break;
            }
            fos.write(data, 0, x);
            downloaded += x;
          }
        } finally {
          in.close();
          if (fos != null) {
            fos.close();
          }
          connection.disconnect();
        }
        Logger.logDebug("Downloading finished: " + file.getPath());
      } else {
        String message = "Server returned HTTP " + responseCode + " " + connection.getResponseMessage();
        Logger.logDebug(message);
        // The report carries the status and message, with the download address set as the
        // request's base so the report names it.
        Response error = new Response("error", connection.getResponseMessage(), responseCode);
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(url.toString());
        reportFailedResponse(error, request);
        connection.disconnect();
        return false;
      }
    } catch (Throwable e1) {
      // Any failure here, I/O included, is reported and gives false.
      reportExceptionAsync(e1, "Caching file is failed");
      return false;
    }
    return result;
  }

  /**
   * A null context or no active network gives false.
   */
  public static boolean isNetworkConnected(Context context) {
    boolean isConnected = false;
    if (context != null) {
      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected()) {
        isConnected = true;
      }
    }
    return isConnected;
  }

  /**
   * Reports the response to the server when it is an error response.
   */
  private final void reportFailedResponse(Response responseError, ApiRequest requestError) {
    if (Response.isErrorResponse(responseError)) {
      reportResponseErrorAsync(responseError, requestError);
    }
  }

  public void reportResponseErrorAsync(final Response responseError, final ApiRequest requestError) {
    // Missing either part drops the report without starting a task.
    if (responseError == null || requestError == null) return;

    TaskRunner.execute(new TaskRunner.Task("postErrorAsync", 0, "") {
      @Override
      public void run() {
        RestClient.this.sendResponseError(responseError, requestError);
      }
    });
  }

  public void reportExceptionAsync(final Throwable throwable, final String description) {
    // A null throwable drops the report without starting a task.
    if(throwable == null) return;
    TaskRunner.execute(new TaskRunner.Task("postErrorAsync", 0, "") {
      @Override
      public void run() {
        RestClient.this.sendException(throwable, description);
      }
    });
  }
  /* private sync alternatives */

  private void sendResponseError(Response responseError, ApiRequest requestError) {
    try {
      // Runs on the worker; offline the report is dropped rather than kept for later, and a
      // failure to send is only logged, so it never starts another report.
      if (responseError == null || requestError == null) return;

      if (isNetworkConnected(Personaly.getContext())) {
        ApiRequest request = newErrorRequest();
        request.setJsonBody(ErrorReport.buildBackendErrorJson(responseError, requestError));
        getHttpClient().execute(request);
      }
    } catch (Throwable e) {
      Logger.logExceptionWithMessage("RestClient", e);
    }
  }

  private void sendException(Throwable throwable, String description) {
    if (throwable != null) {
      // Logged locally first, whether or not the network is up.
      Logger.logExceptionWithMessage("RestClient", throwable);
      try {
        if (isNetworkConnected(Personaly.getContext())) {
          ApiRequest request = newErrorRequest();
          request.setJsonBody(ErrorReport.buildErrorJson(throwable, description));
          getHttpClient().execute(request);
        }
      } catch(Throwable e) {
        Logger.logExceptionWithMessage("RestClient", e);
      }
    }
  }

  /**
   * Shared by both report kinds, so each goes to /logError with the same session and tag.
   */
  private ApiRequest newErrorRequest() {
    ApiRequest request = new ApiRequest("POST", "/logError");
    request.setBaseUrl(api.getBaseUrl());
    request.setAuthHeaders(sessionId);
    request.setLogTag("LOG_ERROR");
    return request;
  }

}
