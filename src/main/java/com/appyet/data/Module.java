package com.appyet.data;

/**
 * A module of the app as stored in the Module table: Type is Feed, Media, FeedGroup, FeedQuery or
 * Forum; Layout is the list layout chosen for it; JsonData a FeedGroup's data.
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;
    private boolean isSubscribed = true;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public boolean getIsSubscribed() { return isSubscribed; }
    public void setIsSubscribed(boolean isSubscribed) { this.isSubscribed = isSubscribed; }
}
