/*
 * Holds the submitted values of one Struts form as String properties. These cover personal and
 * address details, account-manager login and contact data, and two parallel user-defined sets
 * (udf_ and cudf_), each with twelve char slots, four long slots and four dates paired with a
 * format string. Schedule, file-encoding and button values are held the same way. Struts fills the
 * bean through the public setters whose property names match request parameter names, and the
 * action and page read values back through the getters. No reset or validate override exists and
 * nothing is parsed, so each field is null until its parameter arrives, then holds the submitted
 * text.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CsvMapAction.
 */
public class CsvMapForm extends ActionForm {

    /**
     * The two account-manager password values come in as separate parameters and are stored side
     * by side. This bean never compares them, so any check that they agree must be made by
     * whatever reads both getters.
     */
    private String accMgrConfirmUserPwd = null;
    private String accMgrEmail = null;
    private String accMgrMobile = null;
    private String accMgrPhone = null;
    private String accMgrUserName = null;
    private String accMgrUserPwd = null;
    private String accountmanager = null;
    private String address = null;
    /**
     * Like save and update, this holds whatever the request sent under the parameter name cancel
     * and stays null when that parameter is absent. Nothing here clears it, so if one instance
     * serves several requests, an earlier value survives until a later request overwrites it.
     */
    private String cancel = null;
    private String cdesc = null;
    private String cemailId = null;
    private String checknotify = null;
    private String city = null;
    private String country = null;
    private String cphone = null;
    /**
     * First set of twelve user-defined text slots. They have the same shape as udf_char1 to
     * udf_char12 below but are separate fields, so a value posted under one prefix never reaches
     * the other.
     */
    private String cudf_char1 = null;
    private String cudf_char2 = null;
    private String cudf_char3 = null;
    private String cudf_char4 = null;
    private String cudf_char5 = null;
    private String cudf_char6 = null;
    private String cudf_char7 = null;
    private String cudf_char8 = null;
    private String cudf_char9 = null;
    private String cudf_char10 = null;
    private String cudf_char11 = null;
    private String cudf_char12 = null;
    /**
     * Each date slot has a _fmt companion holding the format text that came with it. Both are kept
     * as raw strings and nothing here applies the format, so a mismatched or half-filled pair is
     * stored unchanged.
     */
    private String cudf_date1 = null;
    private String cudf_date1_fmt = null;
    private String cudf_date2 = null;
    private String cudf_date2_fmt = null;
    private String cudf_date3 = null;
    private String cudf_date3_fmt = null;
    private String cudf_date4 = null;
    private String cudf_date4_fmt = null;
    /**
     * Numeric slots are typed String, not long, so the submitted text is copied with no numeric
     * conversion. Input such as "12a" is accepted here, and any parsing, with its failure case, is
     * left to the reader.
     */
    private String cudf_long1 = null;
    private String cudf_long2 = null;
    private String cudf_long3 = null;
    private String cudf_long4 = null;
    private String custName = null;
    private String desc = null;
    private String emailId = null;
    private String fax = null;
    /**
     * The encoding name is kept as free text; this bean does not check that it names a charset the
     * runtime supports.
     */
    private String fileEncoding = null;
    private String firstName = null;
    /**
     * hour and hours are two distinct properties bound to two different parameter names. Neither
     * is range-checked, so "25" or "-1" is stored exactly as given.
     */
    private String hour = null;
    private String hours = null;
    private String jobTitle = null;
    private String lastName = null;
    private String minute = null;
    private String mobile = null;
    private String notifylist = null;
    /**
     * Kept as raw text alongside hour and minute; no date or time object is built from these three
     * here.
     */
    private String oncedate = null;
    private String password = null;
    private String phone = null;
    private String save = null;
    private String schedulestatus = null;
    private String selectederror = null;
    private String state = null;
    /**
     * No default is applied, so a request without a step parameter leaves this null, or at an
     * earlier value if the instance is reused.
     */
    private String step = null;
    /**
     * Second user-defined set, the same shape as the cudf_ fields above: twelve text slots, four
     * dates each with a _fmt companion, and four numeric slots held as text.
     */
    private String udf_char1 = null;
    private String udf_char2 = null;
    private String udf_char3 = null;
    private String udf_char4 = null;
    private String udf_char5 = null;
    private String udf_char6 = null;
    private String udf_char7 = null;
    private String udf_char8 = null;
    private String udf_char9 = null;
    private String udf_char10 = null;
    private String udf_char11 = null;
    private String udf_char12 = null;
    private String udf_date1 = null;
    private String udf_date1_fmt = null;
    private String udf_date2 = null;
    private String udf_date2_fmt = null;
    private String udf_date3 = null;
    private String udf_date3_fmt = null;
    private String udf_date4 = null;
    private String udf_date4_fmt = null;
    private String udf_long1 = null;
    private String udf_long2 = null;
    private String udf_long3 = null;
    private String udf_long4 = null;
    private String update = null;
    private String url = null;
    private String userName = null;
    private String zipCode = null;

    /**
     * Struts locates this pair by JavaBean naming. Dropping get/set and lowering the first letter
     * of AccMgrConfirmUserPwd gives the property accMgrConfirmUserPwd. Renaming either method
     * therefore changes the request parameter and page property it binds to, so the getter and
     * setter must be renamed together.
     */
    public String getAccMgrConfirmUserPwd() {
        return accMgrConfirmUserPwd;
    }

    public void setAccMgrConfirmUserPwd(String accMgrConfirmUserPwd) {
        this.accMgrConfirmUserPwd = accMgrConfirmUserPwd;
    }

    public String getAccMgrEmail() {
        return accMgrEmail;
    }

    public void setAccMgrEmail(String accMgrEmail) {
        this.accMgrEmail = accMgrEmail;
    }

    public String getAccMgrMobile() {
        return accMgrMobile;
    }

    public void setAccMgrMobile(String accMgrMobile) {
        this.accMgrMobile = accMgrMobile;
    }

    public String getAccMgrPhone() {
        return accMgrPhone;
    }

    public void setAccMgrPhone(String accMgrPhone) {
        this.accMgrPhone = accMgrPhone;
    }

    public String getAccMgrUserName() {
        return accMgrUserName;
    }

    public void setAccMgrUserName(String accMgrUserName) {
        this.accMgrUserName = accMgrUserName;
    }

    public String getAccMgrUserPwd() {
        return accMgrUserPwd;
    }

    public void setAccMgrUserPwd(String accMgrUserPwd) {
        this.accMgrUserPwd = accMgrUserPwd;
    }

    public String getAccountmanager() {
        return accountmanager;
    }

    public void setAccountmanager(String accountmanager) {
        this.accountmanager = accountmanager;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCdesc() {
        return cdesc;
    }

    public void setCdesc(String cdesc) {
        this.cdesc = cdesc;
    }

    public String getCemailId() {
        return cemailId;
    }

    public void setCemailId(String cemailId) {
        this.cemailId = cemailId;
    }

    public String getChecknotify() {
        return checknotify;
    }

    public void setChecknotify(String checknotify) {
        this.checknotify = checknotify;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCphone() {
        return cphone;
    }

    public void setCphone(String cphone) {
        this.cphone = cphone;
    }

    /**
     * The underscore names bind literally. Lowering the first letter of Cudf_char1 gives
     * cudf_char1, so only a parameter spelled exactly cudf_char1 fills this field; the underscore
     * and digit stay part of the name.
     */
    public String getCudf_char1() {
        return cudf_char1;
    }

    public void setCudf_char1(String cudf_char1) {
        this.cudf_char1 = cudf_char1;
    }

    public String getCudf_char2() {
        return cudf_char2;
    }

    public void setCudf_char2(String cudf_char2) {
        this.cudf_char2 = cudf_char2;
    }

    public String getCudf_char3() {
        return cudf_char3;
    }

    public void setCudf_char3(String cudf_char3) {
        this.cudf_char3 = cudf_char3;
    }

    public String getCudf_char4() {
        return cudf_char4;
    }

    public void setCudf_char4(String cudf_char4) {
        this.cudf_char4 = cudf_char4;
    }

    public String getCudf_char5() {
        return cudf_char5;
    }

    public void setCudf_char5(String cudf_char5) {
        this.cudf_char5 = cudf_char5;
    }

    public String getCudf_char6() {
        return cudf_char6;
    }

    public void setCudf_char6(String cudf_char6) {
        this.cudf_char6 = cudf_char6;
    }

    public String getCudf_char7() {
        return cudf_char7;
    }

    public void setCudf_char7(String cudf_char7) {
        this.cudf_char7 = cudf_char7;
    }

    public String getCudf_char8() {
        return cudf_char8;
    }

    public void setCudf_char8(String cudf_char8) {
        this.cudf_char8 = cudf_char8;
    }

    public String getCudf_char9() {
        return cudf_char9;
    }

    public void setCudf_char9(String cudf_char9) {
        this.cudf_char9 = cudf_char9;
    }

    public String getCudf_char10() {
        return cudf_char10;
    }

    public void setCudf_char10(String cudf_char10) {
        this.cudf_char10 = cudf_char10;
    }

    public String getCudf_char11() {
        return cudf_char11;
    }

    public void setCudf_char11(String cudf_char11) {
        this.cudf_char11 = cudf_char11;
    }

    public String getCudf_char12() {
        return cudf_char12;
    }

    public void setCudf_char12(String cudf_char12) {
        this.cudf_char12 = cudf_char12;
    }

    public String getCudf_date1() {
        return cudf_date1;
    }

    public void setCudf_date1(String cudf_date1) {
        this.cudf_date1 = cudf_date1;
    }

    public String getCudf_date1_fmt() {
        return cudf_date1_fmt;
    }

    /**
     * The format text and cudf_date1 arrive through separate setters, in any order, and neither
     * setter reads the other field. Their pairing exists only in the names.
     */
    public void setCudf_date1_fmt(String cudf_date1_fmt) {
        this.cudf_date1_fmt = cudf_date1_fmt;
    }

    public String getCudf_date2() {
        return cudf_date2;
    }

    public void setCudf_date2(String cudf_date2) {
        this.cudf_date2 = cudf_date2;
    }

    public String getCudf_date2_fmt() {
        return cudf_date2_fmt;
    }

    public void setCudf_date2_fmt(String cudf_date2_fmt) {
        this.cudf_date2_fmt = cudf_date2_fmt;
    }

    public String getCudf_date3() {
        return cudf_date3;
    }

    public void setCudf_date3(String cudf_date3) {
        this.cudf_date3 = cudf_date3;
    }

    public String getCudf_date3_fmt() {
        return cudf_date3_fmt;
    }

    public void setCudf_date3_fmt(String cudf_date3_fmt) {
        this.cudf_date3_fmt = cudf_date3_fmt;
    }

    public String getCudf_date4() {
        return cudf_date4;
    }

    public void setCudf_date4(String cudf_date4) {
        this.cudf_date4 = cudf_date4;
    }

    public String getCudf_date4_fmt() {
        return cudf_date4_fmt;
    }

    public void setCudf_date4_fmt(String cudf_date4_fmt) {
        this.cudf_date4_fmt = cudf_date4_fmt;
    }

    public String getCudf_long1() {
        return cudf_long1;
    }

    public void setCudf_long1(String cudf_long1) {
        this.cudf_long1 = cudf_long1;
    }

    public String getCudf_long2() {
        return cudf_long2;
    }

    public void setCudf_long2(String cudf_long2) {
        this.cudf_long2 = cudf_long2;
    }

    public String getCudf_long3() {
        return cudf_long3;
    }

    public void setCudf_long3(String cudf_long3) {
        this.cudf_long3 = cudf_long3;
    }

    public String getCudf_long4() {
        return cudf_long4;
    }

    /**
     * The setter stores any string it receives, including an empty string or null. A blank value
     * is kept as given rather than turned into a default.
     */
    public void setCudf_long4(String cudf_long4) {
        this.cudf_long4 = cudf_long4;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    /**
     * Passing null puts the field back to its initial state, which is indistinguishable from a
     * parameter that was never sent.
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNotifylist() {
        return notifylist;
    }

    public void setNotifylist(String notifylist) {
        this.notifylist = notifylist;
    }

    public String getOncedate() {
        return oncedate;
    }

    public void setOncedate(String oncedate) {
        this.oncedate = oncedate;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The text is stored and returned unchanged; no trimming, hashing or length check happens in
     * this bean.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSchedulestatus() {
        return schedulestatus;
    }

    public void setSchedulestatus(String schedulestatus) {
        this.schedulestatus = schedulestatus;
    }

    public String getSelectederror() {
        return selectederror;
    }

    public void setSelectederror(String selectederror) {
        this.selectederror = selectederror;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    /**
     * Binds to the property udf_char1. Only the leading c separates this name from cudf_char1, so
     * a typo in either prefix silently fills the other set.
     */
    public String getUdf_char1() {
        return udf_char1;
    }

    public void setUdf_char1(String udf_char1) {
        this.udf_char1 = udf_char1;
    }

    public String getUdf_char2() {
        return udf_char2;
    }

    public void setUdf_char2(String udf_char2) {
        this.udf_char2 = udf_char2;
    }

    public String getUdf_char3() {
        return udf_char3;
    }

    public void setUdf_char3(String udf_char3) {
        this.udf_char3 = udf_char3;
    }

    public String getUdf_char4() {
        return udf_char4;
    }

    public void setUdf_char4(String udf_char4) {
        this.udf_char4 = udf_char4;
    }

    public String getUdf_char5() {
        return udf_char5;
    }

    public void setUdf_char5(String udf_char5) {
        this.udf_char5 = udf_char5;
    }

    public String getUdf_char6() {
        return udf_char6;
    }

    public void setUdf_char6(String udf_char6) {
        this.udf_char6 = udf_char6;
    }

    public String getUdf_char7() {
        return udf_char7;
    }

    public void setUdf_char7(String udf_char7) {
        this.udf_char7 = udf_char7;
    }

    public String getUdf_char8() {
        return udf_char8;
    }

    public void setUdf_char8(String udf_char8) {
        this.udf_char8 = udf_char8;
    }

    public String getUdf_char9() {
        return udf_char9;
    }

    public void setUdf_char9(String udf_char9) {
        this.udf_char9 = udf_char9;
    }

    public String getUdf_char10() {
        return udf_char10;
    }

    public void setUdf_char10(String udf_char10) {
        this.udf_char10 = udf_char10;
    }

    public String getUdf_char11() {
        return udf_char11;
    }

    public void setUdf_char11(String udf_char11) {
        this.udf_char11 = udf_char11;
    }

    public String getUdf_char12() {
        return udf_char12;
    }

    public void setUdf_char12(String udf_char12) {
        this.udf_char12 = udf_char12;
    }

    public String getUdf_date1() {
        return udf_date1;
    }

    public void setUdf_date1(String udf_date1) {
        this.udf_date1 = udf_date1;
    }

    public String getUdf_date1_fmt() {
        return udf_date1_fmt;
    }

    /**
     * Companion of udf_date1; as with the cudf_ pairs, the two setters are independent and may be
     * called in either order.
     */
    public void setUdf_date1_fmt(String udf_date1_fmt) {
        this.udf_date1_fmt = udf_date1_fmt;
    }

    public String getUdf_date2() {
        return udf_date2;
    }

    public void setUdf_date2(String udf_date2) {
        this.udf_date2 = udf_date2;
    }

    public String getUdf_date2_fmt() {
        return udf_date2_fmt;
    }

    public void setUdf_date2_fmt(String udf_date2_fmt) {
        this.udf_date2_fmt = udf_date2_fmt;
    }

    public String getUdf_date3() {
        return udf_date3;
    }

    public void setUdf_date3(String udf_date3) {
        this.udf_date3 = udf_date3;
    }

    public String getUdf_date3_fmt() {
        return udf_date3_fmt;
    }

    public void setUdf_date3_fmt(String udf_date3_fmt) {
        this.udf_date3_fmt = udf_date3_fmt;
    }

    public String getUdf_date4() {
        return udf_date4;
    }

    public void setUdf_date4(String udf_date4) {
        this.udf_date4 = udf_date4;
    }

    public String getUdf_date4_fmt() {
        return udf_date4_fmt;
    }

    public void setUdf_date4_fmt(String udf_date4_fmt) {
        this.udf_date4_fmt = udf_date4_fmt;
    }

    public String getUdf_long1() {
        return udf_long1;
    }

    public void setUdf_long1(String udf_long1) {
        this.udf_long1 = udf_long1;
    }

    public String getUdf_long2() {
        return udf_long2;
    }

    public void setUdf_long2(String udf_long2) {
        this.udf_long2 = udf_long2;
    }

    public String getUdf_long3() {
        return udf_long3;
    }

    public void setUdf_long3(String udf_long3) {
        this.udf_long3 = udf_long3;
    }

    public String getUdf_long4() {
        return udf_long4;
    }

    /**
     * Last numeric slot of the udf_ set; it is text like the others, so an empty or non-numeric
     * value reaches callers unchanged.
     */
    public void setUdf_long4(String udf_long4) {
        this.udf_long4 = udf_long4;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Held as text, so leading zeros survive: "01234" stays "01234", whereas a numeric field would
     * have become 1234.
     */
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
