/*
 * Value holder pairing a barcode with a commessa and a data string, set once in the constructor
 * and read only through getters.
 */
package com.brisara.forlog;

public class Reso {


    private String barcode;
    private String commessa;
    private String data;


    public Reso (String barcode, String commessa, String data){
        this.barcode=barcode;
        this.commessa=commessa;
        this.data=data;
    }


    public String getBarcode() {
        return barcode;
    }

    public String getCommessa() {
        return commessa;
    }

    public String getData() {
        return data;
    }
}
