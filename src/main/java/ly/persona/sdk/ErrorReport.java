/*
 * Builds JSON error reports as strings. Each report holds device and app details from
 * Personaly.CONFIG and Build, plus either a thrown exception with its stack trace or a failed
 * backend response with the request that caused it.
 */
package ly.persona.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

class ErrorReport {

    static String buildErrorJson(Throwable exception,String msg){
    	
    	JSONObject root = new JSONObject();
    	// Any failure is caught and the JSON built so far is returned, so if addDeviceInfo throws
    	// on its first line the result is just "{}". A null msg removes the description key.
    	try{
            addDeviceInfo(root);
                    
            if (exception != null){
                root.put("exception", exception.toString());
            }

            if (exception !=null){
                root.put("log",Log.getStackTraceString(exception));
            }
            root.put("description", msg);
    	}catch(Throwable ex){
    		ex.printStackTrace();
    	}
    	return root.toString();
    }

    static String buildBackendErrorJson(Response resp, ApiRequest req){
    	
    	JSONObject root = new JSONObject();
    	try{
            addDeviceInfo(root);

            if (resp != null){
                root.put("exception", resp.toString());
            }

            if (req !=null){
                root.put("log",req.toString());
            }
            root.put("description", "Error on backend side");
    	}catch(Throwable ex){
    		ex.printStackTrace();
    	}
    	return root.toString();
    }

    private static void addDeviceInfo(JSONObject root) throws Throwable{
        Config cfg = Personaly.CONFIG;
        root.put("appId", cfg.getAppId());
        root.put("userId", cfg.getUserId());
        root.put("googleAdId", cfg.getAdvertisingId());
        root.put("package", cfg.getPackageName());
        root.put("osVersion", Build.VERSION.RELEASE);
        // The empty-string concatenation writes the SDK level as text, so 28 becomes "28".
        root.put("osSdk", ""+Build.VERSION.SDK_INT);
        root.put("sdkVersion","1.0.632");
        root.put("model", Build.MODEL);
        root.put("manufacturer", Build.MANUFACTURER);
        root.put("sWidth", cfg.getScreenW());
        root.put("sHeight", cfg.getScreenH());
    }
}
