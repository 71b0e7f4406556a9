/*
 * Pairs a service code string with its list of turbo charge type names.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;

public class ServiceCode {
    /**
     * The field shares the class name, so inside this class the bare name ServiceCode means this
     * field.
     */
    String ServiceCode = "";

    public String getServiceCode() {
        return ServiceCode;
    }

    public void setServiceCode(String serviceCode) {
        ServiceCode = serviceCode;
    }

    public ArrayList<String> getTurboChargeTypes() {
        return TurboChargeTypes;
    }

    public void setTurboChargeTypes(ArrayList<String> turboChargeTypes) {
        TurboChargeTypes = turboChargeTypes;
    }

    /**
     * Stays null after the no-argument constructor; only the two-argument constructor or the
     * setter fills it.
     */
    ArrayList<String> TurboChargeTypes;

    public ServiceCode() {
    }

    public ServiceCode(String serviceCode, ArrayList<String> turboChargeTypes) {
        ServiceCode = serviceCode;
        TurboChargeTypes = turboChargeTypes;
    }
}
