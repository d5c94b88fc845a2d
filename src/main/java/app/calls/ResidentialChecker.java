/*
 * Asks the API whether the session's domain is residential and caches the answer in a static flag.
 * checkResidential makes a request with retries, reads the "resi" field of the first returned
 * object, and stores true only for "yes". A missing domain, a missing field or any exception
 * leaves the flag false. getResidential returns null until a check has run, and constructing a new
 * instance resets it to null.
 */
package app.calls;

import android.content.Context;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.IdHolder;
import json.ApiObject;
import json.JsonResponse;
import logging.Logger;

public class ResidentialChecker {
    private static ResidentialChecker instance;

    private static Boolean residentialFlag = null;

    public ResidentialChecker() {
        residentialFlag = null;
        instance = this;
    }


    public static ResidentialChecker getInstance() {
        if (instance == null) {
            instance = new ResidentialChecker();
        }

        return instance;
    }

    public boolean checkResidential(Context context) {
        // Set to false before the request, so getResidential reports false rather than null while
        // the check is running.
        residentialFlag = false;

        Logger.debug("Domain", "finding residential");
        if (UserSession.getDomain() != null && !UserSession.getDomain().equals("")) {
            try {


                String urlSuffix = "object=domain&action=read&domain=" + UserSession.getDomain() + "&format=json";


                String responseBody = ApiManager.requestApiWithRetry(UserSession.instance.getApiBaseUrl(), urlSuffix, new IdHolder(-1), AuthManager.buildUserAgent(context));

                ApiObject apiObject = new ApiObject(responseBody);
                JsonResponse response = apiObject.getObject(0);

                Logger.debug("Domain", "isResidential: " + response.toString());

                if (response.has("resi")) {
                    residentialFlag = response.getString("resi").equals("yes");
                    return residentialFlag;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        residentialFlag = false;
        return false;
    }

    public Boolean getResidential() {
        return residentialFlag;
    }


}
