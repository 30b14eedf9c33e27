/*
 * Holds the posted settings of a portal page: text values named for colours, show options, links
 * and sections, sixteen numbered properties, an uploaded icon and a default flag. Struts fills
 * each property from the request parameter whose name matches the property name taken from its
 * getter and setter. Every value except the file and the boolean is raw text, with no parsing or
 * validation, so readers see exactly what was posted or null. The class overrides nothing from
 * ActionForm, so if it is kept in session scope a field not posted by a later request keeps its
 * earlier value.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Form bean of WebPortalSettingsAction.
 */
public class WebPortalSettingsForm extends ActionForm {

    /**
     * addLink and addSection stay null unless parameters of those names are posted, so a reader
     * can branch on which one is present.
     */
    private String addLink = null;
    private String addSection = null;
    private String approval = null;
    /**
     * Held as text; any set of allowed values is decided by the reader, not checked here.
     */
    private String buttonType = null;
    /**
     * contBgColor and contentBgColor are two separate properties bound from two different
     * parameter names; a value posted under one never fills the other.
     */
    private String contBgColor = null;
    private String contentBgColor = null;
    private String contentColor = null;
    /**
     * desc and description are likewise independent, so code reading one does not see text posted
     * under the other.
     */
    private String desc = null;
    private String description = null;
    /**
     * Colour-named values are stored as posted; no format such as a six-digit hex code is
     * enforced, so a reader writing them into a page gets whatever text the request held.
     */
    private String footerBg = null;
    private String headBgColor = null;
    private String headLinkColor = null;
    private String hoverTabColor = null;
    private String hoverTabTxtColor = null;
    /**
     * Filled only from a multipart request and null otherwise. The form keeps just the reference,
     * so reading the upload and releasing it with destroy fall to the code that uses the form.
     */
    private FormFile iconBrowse = null;
    /**
     * A primitive, so it starts false and can never be null. Struts converts the posted text to
     * boolean, and an absent parameter leaves the setter uncalled, so a session-scoped form that
     * once held true keeps true until a request posts a false value.
     */
    private boolean isDefaultPortal = false;
    /**
     * Identifier-like values such as linkId, portalID and subSecId are text; a reader that parses
     * them must handle null, empty and non-numeric input.
     */
    private String linkId = null;
    private String linkName = null;
    /**
     * Stored without a default, so a reader must choose its own behaviour when the value is null.
     */
    private String linksType = null;
    private String modeType = null;
    private String name = null;
    /**
     * nonLTemplate and nonLogSolution are separate names; binding matches the whole property name,
     * so a mistyped parameter name is silently ignored rather than reported.
     */
    private String nonLTemplate = null;
    private String nonLogSolution = null;
    /**
     * The tab values come in pairs of colour and text colour for the norTab, selTab and hoverTab
     * names; each of the six is set on its own, so a reader may find one of a pair null.
     */
    private String norTabColor = null;
    private String norTabTxtColor = null;
    private String portalID = null;
    /**
     * Stored as posted, with no check that it is a well-formed address; null when not sent.
     */
    private String portalUrl = null;
    private String productBusetting = null;
    /**
     * Sixteen numbered slots, property1 to property16, each bound from the parameter of the same
     * name; the count is fixed by these declarations, so a seventeenth posted value has no
     * property and is dropped.
     */
    private String property1 = null;
    private String property2 = null;
    private String property3 = null;
    private String property4 = null;
    private String property5 = null;
    private String property6 = null;
    private String property7 = null;
    private String property8 = null;
    private String property9 = null;
    private String property10 = null;
    private String property11 = null;
    private String property12 = null;
    private String property13 = null;
    private String property14 = null;
    private String property15 = null;
    private String property16 = null;
    /**
     * register and save are null unless posted, so a reader can tell the requested operation by
     * which one is non-null.
     */
    private String register = null;
    private String save = null;
    private String selTabColor = null;
    private String selTabTxtColor = null;
    /**
     * The show values are text, not booleans: a reader must compare the posted string itself, and
     * null means the parameter was absent rather than false.
     */
    private String showAnnouncementSol = null;
    private String showContentLinks = null;
    private String showFooter = null;
    private String showHeaderLinks = null;
    private String showLogin = null;
    private String showLogo = null;
    private String showName = null;
    private String showPopSol = null;
    private String showRecSol = null;
    private String showSearch = null;
    private String showSidebarBox = null;
    /**
     * Sidebar values follow the same rules as the other colour-named strings: they are stored
     * unchanged and may be null.
     */
    private String sidebarBgColor = null;
    private String sidebarBorColor = null;
    private String sidebarColor = null;
    private String subSecId = null;
    /**
     * Kept as text and null until posted; nothing ties it to the colour values above.
     */
    private String supportRepThemes = null;
    /**
     * title and url are stored as entered; no trimming or length limit is applied here.
     */
    private String title = null;
    private String url = null;

    public String getAddLink() {
        return addLink;
    }

    public void setAddLink(String addLink) {
        this.addLink = addLink;
    }

    public String getAddSection() {
        return addSection;
    }

    public void setAddSection(String addSection) {
        this.addSection = addSection;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getButtonType() {
        return buttonType;
    }

    public void setButtonType(String buttonType) {
        this.buttonType = buttonType;
    }

    public String getContBgColor() {
        return contBgColor;
    }

    public void setContBgColor(String contBgColor) {
        this.contBgColor = contBgColor;
    }

    public String getContentBgColor() {
        return contentBgColor;
    }

    public void setContentBgColor(String contentBgColor) {
        this.contentBgColor = contentBgColor;
    }

    public String getContentColor() {
        return contentColor;
    }

    public void setContentColor(String contentColor) {
        this.contentColor = contentColor;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFooterBg() {
        return footerBg;
    }

    public void setFooterBg(String footerBg) {
        this.footerBg = footerBg;
    }

    public String getHeadBgColor() {
        return headBgColor;
    }

    public void setHeadBgColor(String headBgColor) {
        this.headBgColor = headBgColor;
    }

    public String getHeadLinkColor() {
        return headLinkColor;
    }

    public void setHeadLinkColor(String headLinkColor) {
        this.headLinkColor = headLinkColor;
    }

    public String getHoverTabColor() {
        return hoverTabColor;
    }

    public void setHoverTabColor(String hoverTabColor) {
        this.hoverTabColor = hoverTabColor;
    }

    public String getHoverTabTxtColor() {
        return hoverTabTxtColor;
    }

    public void setHoverTabTxtColor(String hoverTabTxtColor) {
        this.hoverTabTxtColor = hoverTabTxtColor;
    }

    /**
     * Returns the stored reference itself, so the caller and the form share the same upload
     * object.
     */
    public FormFile getIconBrowse() {
        return iconBrowse;
    }

    public void setIconBrowse(FormFile iconBrowse) {
        this.iconBrowse = iconBrowse;
    }

    /**
     * Named with get rather than is, which JavaBeans also accepts for a boolean; together with
     * setIsDefaultPortal this makes isDefaultPortal both the property name and the request
     * parameter name.
     */
    public boolean getIsDefaultPortal() {
        return isDefaultPortal;
    }

    /**
     * Receives the value Struts converts from the posted text; a request that omits the parameter
     * never calls it.
     */
    public void setIsDefaultPortal(boolean isDefaultPortal) {
        this.isDefaultPortal = isDefaultPortal;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getLinksType() {
        return linksType;
    }

    public void setLinksType(String linksType) {
        this.linksType = linksType;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNonLTemplate() {
        return nonLTemplate;
    }

    public void setNonLTemplate(String nonLTemplate) {
        this.nonLTemplate = nonLTemplate;
    }

    public String getNonLogSolution() {
        return nonLogSolution;
    }

    public void setNonLogSolution(String nonLogSolution) {
        this.nonLogSolution = nonLogSolution;
    }

    public String getNorTabColor() {
        return norTabColor;
    }

    public void setNorTabColor(String norTabColor) {
        this.norTabColor = norTabColor;
    }

    public String getNorTabTxtColor() {
        return norTabTxtColor;
    }

    public void setNorTabTxtColor(String norTabTxtColor) {
        this.norTabTxtColor = norTabTxtColor;
    }

    /**
     * The getter and setter names define the property name portalID; renaming them changes the
     * request parameter that fills the field, and the pages posting it must follow.
     */
    public String getPortalID() {
        return portalID;
    }

    public void setPortalID(String portalID) {
        this.portalID = portalID;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public void setPortalUrl(String portalUrl) {
        this.portalUrl = portalUrl;
    }

    public String getProductBusetting() {
        return productBusetting;
    }

    public void setProductBusetting(String productBusetting) {
        this.productBusetting = productBusetting;
    }

    public String getProperty1() {
        return property1;
    }

    public void setProperty1(String property1) {
        this.property1 = property1;
    }

    public String getProperty2() {
        return property2;
    }

    public void setProperty2(String property2) {
        this.property2 = property2;
    }

    public String getProperty3() {
        return property3;
    }

    public void setProperty3(String property3) {
        this.property3 = property3;
    }

    public String getProperty4() {
        return property4;
    }

    public void setProperty4(String property4) {
        this.property4 = property4;
    }

    public String getProperty5() {
        return property5;
    }

    public void setProperty5(String property5) {
        this.property5 = property5;
    }

    public String getProperty6() {
        return property6;
    }

    public void setProperty6(String property6) {
        this.property6 = property6;
    }

    public String getProperty7() {
        return property7;
    }

    public void setProperty7(String property7) {
        this.property7 = property7;
    }

    public String getProperty8() {
        return property8;
    }

    public void setProperty8(String property8) {
        this.property8 = property8;
    }

    public String getProperty9() {
        return property9;
    }

    public void setProperty9(String property9) {
        this.property9 = property9;
    }

    public String getProperty10() {
        return property10;
    }

    public void setProperty10(String property10) {
        this.property10 = property10;
    }

    public String getProperty11() {
        return property11;
    }

    public void setProperty11(String property11) {
        this.property11 = property11;
    }

    public String getProperty12() {
        return property12;
    }

    public void setProperty12(String property12) {
        this.property12 = property12;
    }

    public String getProperty13() {
        return property13;
    }

    public void setProperty13(String property13) {
        this.property13 = property13;
    }

    public String getProperty14() {
        return property14;
    }

    public void setProperty14(String property14) {
        this.property14 = property14;
    }

    public String getProperty15() {
        return property15;
    }

    public void setProperty15(String property15) {
        this.property15 = property15;
    }

    public String getProperty16() {
        return property16;
    }

    public void setProperty16(String property16) {
        this.property16 = property16;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSelTabColor() {
        return selTabColor;
    }

    public void setSelTabColor(String selTabColor) {
        this.selTabColor = selTabColor;
    }

    public String getSelTabTxtColor() {
        return selTabTxtColor;
    }

    public void setSelTabTxtColor(String selTabTxtColor) {
        this.selTabTxtColor = selTabTxtColor;
    }

    public String getShowAnnouncementSol() {
        return showAnnouncementSol;
    }

    public void setShowAnnouncementSol(String showAnnouncementSol) {
        this.showAnnouncementSol = showAnnouncementSol;
    }

    public String getShowContentLinks() {
        return showContentLinks;
    }

    public void setShowContentLinks(String showContentLinks) {
        this.showContentLinks = showContentLinks;
    }

    public String getShowFooter() {
        return showFooter;
    }

    public void setShowFooter(String showFooter) {
        this.showFooter = showFooter;
    }

    public String getShowHeaderLinks() {
        return showHeaderLinks;
    }

    public void setShowHeaderLinks(String showHeaderLinks) {
        this.showHeaderLinks = showHeaderLinks;
    }

    public String getShowLogin() {
        return showLogin;
    }

    public void setShowLogin(String showLogin) {
        this.showLogin = showLogin;
    }

    public String getShowLogo() {
        return showLogo;
    }

    public void setShowLogo(String showLogo) {
        this.showLogo = showLogo;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getShowPopSol() {
        return showPopSol;
    }

    public void setShowPopSol(String showPopSol) {
        this.showPopSol = showPopSol;
    }

    public String getShowRecSol() {
        return showRecSol;
    }

    public void setShowRecSol(String showRecSol) {
        this.showRecSol = showRecSol;
    }

    public String getShowSearch() {
        return showSearch;
    }

    public void setShowSearch(String showSearch) {
        this.showSearch = showSearch;
    }

    public String getShowSidebarBox() {
        return showSidebarBox;
    }

    public void setShowSidebarBox(String showSidebarBox) {
        this.showSidebarBox = showSidebarBox;
    }

    public String getSidebarBgColor() {
        return sidebarBgColor;
    }

    public void setSidebarBgColor(String sidebarBgColor) {
        this.sidebarBgColor = sidebarBgColor;
    }

    public String getSidebarBorColor() {
        return sidebarBorColor;
    }

    public void setSidebarBorColor(String sidebarBorColor) {
        this.sidebarBorColor = sidebarBorColor;
    }

    public String getSidebarColor() {
        return sidebarColor;
    }

    public void setSidebarColor(String sidebarColor) {
        this.sidebarColor = sidebarColor;
    }

    public String getSubSecId() {
        return subSecId;
    }

    public void setSubSecId(String subSecId) {
        this.subSecId = subSecId;
    }

    public String getSupportRepThemes() {
        return supportRepThemes;
    }

    public void setSupportRepThemes(String supportRepThemes) {
        this.supportRepThemes = supportRepThemes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Like the other setters it stores the argument without a null check, so passing null clears
     * the value.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
