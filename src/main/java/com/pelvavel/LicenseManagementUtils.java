/*
 * Client helpers for license activation. activateKey asks JLicenseActivator for a license using
 * the key and the host ids the server reports. On success it stores the key through
 * setActivationKey and uploads the license text through saveLicenseFile; both send requests to the
 * current server address via HttpPage and read the JSON reply with Gson. On failure it writes a
 * localized message into the ActivationKey's activationStatus instead.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.lac.JLicenseActivator;
import com.pelvavel.lac.SoapResponseLicense;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LicenseManagementUtils {

    /**
     * The filename is URL-encoded for the query string and stays unencoded if UTF-8 is reported
     * unsupported. The content goes as a JSON string in the second argument, and the server's JSON
     * Boolean is returned.
     */
    public static boolean saveLicenseFile(String licenseFilename, String licenseContent) {
        Gson gson = new Gson();
        String encodedLicenseFilename = licenseFilename;
        try {
            encodedLicenseFilename = URLEncoder.encode(licenseFilename,"UTF-8");
        }
        catch(UnsupportedEncodingException ex){
        }
        boolean isSuccessfullySaved = gson.fromJson(
                HttpPage.get(
                        LicserverClient.getCurrentServerAddress() +
                        "?json=SaveLicenseFile&licenseFilename=" + encodedLicenseFilename,
                        "licenseContent=" + gson.toJson(licenseContent)
                ),
                Boolean.class
        );
        return isSuccessfullySaved;
    }

    // Set activation key method
    public static boolean setActivationKey(String activationKeyStr, String activationTime) {
        // An empty key returns false without any request; otherwise the method returns true once
        // the request returns, whatever Boolean the server sends.
        if (!activationKeyStr.isEmpty()) {
            Gson gson = new Gson();
            String jsonString = HttpPage.get(
                    LicserverClient.getCurrentServerAddress() + "?json=SetActivationKey",
                    "activationKey=" + activationKeyStr + "&activationTime=" + activationTime
            );
            gson.fromJson(jsonString, Boolean.class);
            return true;
        }
        return false;
    }

    // Activate key method. Tries to activate key and get license file from the licensing server
    public static boolean activateKey(ActivationKey activationKey) {
        JLicenseActivator licenseActivator = new JLicenseActivator();
        String commaSeparatedHostids = LicenseManagementUtils.getCommaSeparatedHostids();

        SoapResponseLicense soapResponse = licenseActivator.activateLicense(activationKey.activationKey, commaSeparatedHostids);

        // Success needs result code 0 and a non-empty license string. The key is then stored with
        // the current time in Unix seconds, and the license is saved as <key>.lic.
        boolean success = false;

        //in case of activator error, show this error to user
        if ( soapResponse.getResult_code()==0 && !soapResponse.getResult_string().isEmpty() ) {
            //set Activation key
            LicenseManagementUtils.setActivationKey( activationKey.activationKey, String.valueOf(System.currentTimeMillis() / 1000L) );

            LicenseManagementUtils.saveLicenseFile(
                    activationKey.activationKey + ".lic",
                    soapResponse.getResult_string()
            );
            success = true;

        }else{
            // Code 0 with an empty license string gets the no-internet message; any other code
            // gets the error text with the code and the activator's result string.
            if( soapResponse.getResult_code() == 0 ){
                //this means something wrong, edit activation status
                activationKey.activationStatus = ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.noInternet");
            }else{
                //this means something wrong, edit activation status
                activationKey.activationStatus = ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.error") +
                " " + soapResponse.getResult_code().toString() +
                ", "+ ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.code") +
                " " + soapResponse.getResult_string();
            }
            success = false;
        }
        return success;
    }

    /**
     * Gson fills these fields from the GetHostids reply; only type and value are used here.
     */
    class Hostid {
        public String type;
        public String description;
        public String value;
    }

    /**
     * activateKey overwrites activationStatus on failure.
     */
    public static class ActivationKey {
        public String activationKey;
        public String activationStatus;
        public String activationTime;
        public Boolean action;
    }

    /**
     * Builds "type=value" pairs joined by ", ": two host ids A/1 and B/2 give "A=1, B=2". The
     * trailing separator is cut only when something was appended, so an empty array yields an
     * empty string.
     */
    private static String getCommaSeparatedHostids() {
        Hostid[] hostids = JsonRequest.get(
                Hostid[].class,
                "GetHostids"
        );

        String commaSeparatedHostids = "";
        for (Hostid hostid : hostids) {
            commaSeparatedHostids += hostid.type + "=" + hostid.value + ", ";
        }
        if (commaSeparatedHostids.length() != 0) {
            commaSeparatedHostids = commaSeparatedHostids.substring(0, commaSeparatedHostids.length() - 2);
        }
        return commaSeparatedHostids;
    }

}
