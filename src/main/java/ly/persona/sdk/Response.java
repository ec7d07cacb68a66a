/*
 * Base response holding the server's status and error text and the HTTP code. Subclasses fill it
 * through parseJson and take the code from the buffer. parseResponse chooses between keeping a raw
 * error body and parsing the JSON.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class Response {

    public String status;
    public String error;
    public int code;

    public Response(){
    }

    public Response(String status, String error, int code) {
        this.status = status;
        this.error = error;
        this.code = code;
    }

    void parseJson(JSONObject rootJobj) {

        if (rootJobj != null) {
            try {
                // optString gives "" for a missing key, so status and error are non-null after
                // this call.
                status = rootJobj.optString("status");
                error = rootJobj.optString("error");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    static Response parseResponse(HttpClient.HttpResponse buffer) {

        Response resp = null;

        if (buffer != null && !TextUtils.isEmpty(buffer.getBody())) {

            // For an error response the body is kept verbatim as error, with no JSON parsing, so a
            // plain-text or HTML error page still produces a Response. An empty body gives null
            // even when the code is an error.
            if (HttpClient.HttpResponse.isError(buffer)){

                resp = Response.fromBuffer(buffer);
                
            }else{
                try {
                    JSONObject jobj = new JSONObject(buffer.getBody());
                    resp = new Response();
                    resp.parseJson(jobj);
                    resp.code = buffer.getCode();

                } catch (Throwable throwable) {
                    resp = null;
                    throwable.printStackTrace();
                }
            }
        }
        
        return resp;
    }

    public static Response fromBuffer(HttpClient.HttpResponse buffer) {
        Response response = new Response();
        try{
            response.code = buffer.getCode();
            response.error=buffer.getBody();
        }catch(Throwable ex){
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Any code from 201 upward counts as an error, so 201 and 204 count too, while 200 and an
     * unset code of 0 do not.
     */
    public static boolean isErrorResponse(Response response){
        return  response != null && response.code >= 201;
    }

    @Override
    public String toString() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("status",status);
            jObject.put("error",error);
            jObject.put("code",code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }
}
