/*
 * Holds one service record as parsed from the server's service list and turns its raw values into
 * display text. Setters store the values: the two age values accept either a Long or numeric text,
 * and numeric phone numbers are stored as text. Getters format for the UI. The two ages are
 * treated as Unix seconds and shown as relative time spans. The timestamp getters give 0 instead
 * of null so callers always get a number.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.text.format.DateUtils;
import android.util.Log;

public class Service {
    private String brand;
    private String model;
    private String description;
    /**
     * Unix time in seconds, because getActivityAge multiplies it by 1000 before handing it to
     * DateUtils; null means the server sent no value.
     */
    private Long activityAge;
    /**
     * Same unit and null meaning as activityAge, read by getServiceAge and getServiceTimestamp.
     */
    private Long serviceAge;
    private String phoneNumber;
    private Integer photoCount;
    private String clientName;
    private String personName;
    private String serviceStatus;
    private int serviceId;
    /**
     * Stays null unless setLastActivity is called; getLastActivityTime then reports 0.
     */
    private Long lastActivity;
    private Long dateAdded;

    public void setPersonName(String personName){
        this.personName = personName;
    }

    public void setServiceStatus(String serviceStatus){
        this.serviceStatus = serviceStatus;
    }

    public void setClientName(String clientName){
        this.clientName = clientName;
    }

    public void setServiceId(int serviceId){
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public void setBrand(String brand){
        this.brand = brand;
    }
    public void setModel(String model){
        this.model = model;
    }
    public void setDescription(String description){
        this.description = description;
    }
    public void setPhotoCount(int count){
        this.photoCount = count;
    }
    /**
     * Stores the number as its decimal text, so both overloads leave phoneNumber as a String.
     */
    public void setPhoneNumber(Integer phoneNumber){
        this.phoneNumber = phoneNumber.toString();
    }
    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }
    public void setLastActivity(Long la) {
        this.lastActivity = la;
    }
    public void setDateAdded(Long da) {
        this.dateAdded = da;
    }
    /**
     * If actAge is not a plain integer (for example "12.5" or "abc"), the exception is only logged
     * and activityAge keeps its previous value, which is null if it was never set.
     */
    public void setActivityAge(String actAge) {
        try {
            this.activityAge = Long.parseLong(actAge);
        }
        catch(Exception e) {
            Log.d("LONG", "Problem converting age value: " +  actAge);
        }
    }

    public void setActivityAge(Long age) {
        this.activityAge = age;
    }
    /**
     * Same parsing rule as setActivityAge(String): unparsable text is logged and leaves serviceAge
     * unchanged.
     */
    public void setServiceAge(String actAge) {
        try {
            this.serviceAge = Long.parseLong(actAge);
        }
        catch(Exception e) {
            Log.d("LONG", "Problem converting age value: " +  actAge);
        }
    }
    public void setServiceAge(Long age) {
        this.serviceAge = age;
    }

    public String getDeviceName(){
        return this.brand + " " + this.model;
    }

    public String getPhoneNumber(){
        return this.phoneNumber;
    }

    public String getDescription(){
        return this.description;
    }

    public String getPhotoCount(){
        return this.photoCount.toString();
    }

    public String getServiceStatus() { return this.serviceStatus;}

    /**
     * Returns 0 rather than null so numeric comparisons need no null check; an unset age therefore
     * behaves like the epoch.
     */
    public Long getActivityTimestamp() {
        if(this.activityAge == null){
            return 0L;
        }
        else {
            return this.activityAge;
        }
    }
    public Long getServiceTimestamp() {
        if(this.serviceAge == null){
            return 0L;
        }
        else {
            return this.serviceAge;
        }
    }

    /**
     * Converts seconds to milliseconds and formats relative to the current clock with minute
     * resolution and abbreviated units. For example, a value 300 seconds before now yields a
     * five-minutes-ago phrase in the device locale. "-" marks a missing age.
     */
    public String getActivityAge(){
        if(this.activityAge != null){
            return DateUtils.getRelativeTimeSpanString(this.activityAge * 1000, System.currentTimeMillis(),DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        }
        else{
            return "-";
        }
    }
    public String getServiceAge(){
        if(this.serviceAge != null){
            return DateUtils.getRelativeTimeSpanString(this.serviceAge * 1000, System.currentTimeMillis(),DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        }
        else{
            return "-";
        }
    }
    public String getClientName(){return this.clientName;}
    public String getPersonName(){return this.personName;}
    public Long getLastActivityTime() {
        if(this.lastActivity == null){
            return 0L;
        }
        else {
            return this.lastActivity;
        }
    }
    /**
     * Same rule as the other timestamp getters: an unset value reads as 0.
     */
    public Long getDateAdded() {
        if(this.dateAdded == null){
            return 0L;
        }
        else {
            return this.dateAdded;
        }
    }
}
