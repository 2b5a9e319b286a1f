/*
 * Holds the session user and shop values read from the login reply. Every text getter maps a
 * missing field to "", so callers never see null. The only logic is getBusinessStartTime, which
 * turns a timestamp into the start of its business day. Callers can compare or group sales by the
 * returned string.
 */
package com.talvatia.pay.saas.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The logged-in user, as the login reply gives it (read with Gson), with the shop fields that the
 * shop-info sync refreshes. Text getters give "" for a missing value.
 */
public class UserModel {

    private String cashierId;
    private String cashierName;
    private String mchntCd;
    private String mchntName;
    private String shopId;
    private String shopName;
    /** The terminal's id on the server. */
    private String termId;
    /** The session ticket of the login. */
    private String ticket;
    /** CDP, JHP or PDP. */
    private String screenType;
    /**
     * Always written together with screenType through setScreenInfo.
     */
    private String templateId;
    /** The currency sign shown with prices, for example "¥". */
    private String currencySign;
    /** "0": the sign goes before the amount; otherwise after it. */
    private String currencyPosition;
    /** When the shop's business day starts, "HH:mm" (for example "04:00"); "00:00" when absent. */
    private String businessStartTime;

    public String getCashierId() {
        return nonNull(cashierId);
    }

    public String getCashierName() {
        return nonNull(cashierName);
    }

    public String getMchntCd() {
        return nonNull(mchntCd);
    }

    public String getMchntName() {
        return nonNull(mchntName);
    }

    public String getShopId() {
        return nonNull(shopId);
    }

    public String getShopName() {
        return nonNull(shopName);
    }

    public String getTermId() {
        return nonNull(termId);
    }

    public String getTicket() {
        return nonNull(ticket);
    }

    public String getScreenType() {
        return nonNull(screenType);
    }

    public String getTemplateId() {
        return nonNull(templateId);
    }

    public String getCurrencySign() {
        return nonNull(currencySign);
    }

    public String getCurrencyPosition() {
        return nonNull(currencyPosition);
    }

    /** Sets the screen type and template id that the server or a remote action assigned. */
    public void setScreenInfo(String screenType, String templateId) {
        this.screenType = screenType;
        this.templateId = templateId;
    }

    /**
     * The start of the business day that the time timeMs falls in, in local time, as
     * "yyyy-MM-dd HH:mm", which sorts by day. With a day start of 04:00, 03:59 on 2 May belongs
     * to the day that started at "2024-05-01 04:00".
     */
    public String getBusinessStartTime(long timeMs) {
        // Starts at midnight (0 minutes). It stays 0 when parsing fails, because the assignment
        // only runs after both parts parse.
        int startMinutes = 0;
        try {
            // "04:00" splits into ["04","00"] and gives 4*60+0 = 240. A text with no colon makes
            // parts[1] throw ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException. Both are RuntimeExceptions, so the catch below takes them.
            String[] parts = nonNull(businessStartTime).split(":");
            startMinutes = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (RuntimeException ignored) {
            // An absent or malformed start means midnight.
        }
        // Calendar.getInstance uses the device's default time zone, which is why the result is
        // local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Minutes since local midnight of timeMs. For 03:59 this is 3*60+59 = 239.
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // 239 < 240, so 03:59 still belongs to the business day that began the previous morning.
        if (minutes < startMinutes) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Only the hour and minute are set. Seconds and milliseconds left over from timeMs do not
        // matter, because the format below drops them.
        calendar.set(Calendar.HOUR_OF_DAY, startMinutes / 60);
        calendar.set(Calendar.MINUTE, startMinutes % 60);
        // Locale.ROOT keeps ASCII digits whatever the device language. A new SimpleDateFormat per
        // call avoids sharing that non-thread-safe class.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(calendar.getTime());
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
