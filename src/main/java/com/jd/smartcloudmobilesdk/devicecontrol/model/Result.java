/*
 * Serializable model of one device record: the device, its product, sharing info, stream list, H5
 * data and a list of main-device records, each reached through a plain getter and setter pair. The
 * underscore field names stay as written, because renaming a field changes the names that Java
 * serialization and any name-based JSON mapping see.
 */
package com.jd.smartcloudmobilesdk.devicecontrol.model;

import java.io.Serializable;
import java.util.List;

public class Result implements Serializable {


    private ResultDevice device;
    private ResultProduct product;
    private ResultShareInfo shared_info;
    private List<Stream> streams;
    private ResultH5 h5;

    /**
     * Holds nested records of the same type, so a Result can form a tree of devices.
     */
    private List<Result> main_device;

    /**
     * A primitive int, so it reads 0 when it has never been set, unlike the object fields, which
     * read null.
     */
    private int newdesc;

    public void setNewdesc(int newdesc) {
        this.newdesc = newdesc;
    }
    public int getNewdesc() { return newdesc; }

    public List<Result> getMain_device() {
        return main_device;
    }

    public void setMain_device(List<Result> main_device) {
        this.main_device = main_device;
    }

    public ResultH5 getH5() {
        return h5;
    }

    public void setH5(ResultH5 h5) {
        this.h5 = h5;
    }

    public ResultDevice getDevice() {
        return device;
    }

    public void setDevice(ResultDevice device) {
        this.device = device;
    }

    public ResultProduct getProduct() {
        return product;
    }

    public void setProduct(ResultProduct product) {
        this.product = product;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    public ResultShareInfo getShared_info() {
        return shared_info;
    }

    public void setShared_info(ResultShareInfo shared_info) {
        this.shared_info = shared_info;
    }

    /**
     * Prints every field; for main_device this recurses into each nested Result's own toString.
     */
    @Override
    public String toString() {
        return "Result{" +
                "device=" + device +
                ", product=" + product +
                ", shared_info=" + shared_info +
                ", streams=" + streams +
                ", h5=" + h5 +
                ", main_device=" + main_device +
                ", newdesc=" + newdesc +
                '}';
    }
}
