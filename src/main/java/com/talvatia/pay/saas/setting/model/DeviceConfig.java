/*
 * Holds the stored ticket printer setup as one settings group: a connection type code, one address
 * per connection kind and a model code, each a string that defaults to empty and is read and
 * written only through its getter and setter pair.
 */
package com.talvatia.pay.saas.setting.model;

/**
 * Stored ticket printer connection: which connection is used and the address of each kind.
 */
public class DeviceConfig extends BaseConfig {
    /**
     * The connect type code read by DeviceConnectType.getDeviceConnectType; empty means no printer.
     */
    private String ticketDevice = "";//小票打印机连接方式
    /**
     * Each connection kind keeps its own address field, so changing ticketDevice leaves the stored
     * addresses of the other kinds as they were.
     */
    private String usbTicket = "";//USB 打印机
    private String blTicket = "";//蓝牙打印机地址
    private String netTicket = "";//网络打印机 IP
    /**
     * The printer model code, a key of DataConstants.TmModelType.DEVICE_TYPE_MAP.
     */
    private String ticketCompany = "";//打印机型号

    public String getTicketDevice() {
        return ticketDevice;
    }

    public void setTicketDevice(String ticketDevice) {
        this.ticketDevice = ticketDevice;
    }

    public String getUsbTicket() {
        return usbTicket;
    }

    public void setUsbTicket(String usbTicket) {
        this.usbTicket = usbTicket;
    }

    public String getBlTicket() {
        return blTicket;
    }

    public void setBlTicket(String blTicket) {
        this.blTicket = blTicket;
    }

    public String getNetTicket() {
        return netTicket;
    }

    public void setNetTicket(String netTicket) {
        this.netTicket = netTicket;
    }

    public String getTicketCompany() {
        return ticketCompany;
    }

    public void setTicketCompany(String ticketCompany) {
        this.ticketCompany = ticketCompany;
    }
}
