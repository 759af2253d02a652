/*
 * Collects search criteria through setters and turns them into a search Message with toMessage,
 * which takes the offset to start from.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 搜索信息的条件
 */
public class RequestParams {

    private String groupNumber;
    private String searchType;
    private String keyword;
    /**
     * categoryId and sourceNumber are boxed, so null means the criterion is unset and is passed on
     * as null.
     */
    private Long categoryId;
    private String sourceId;
    private Long sourceNumber;

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceNumber(Long sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    /** 从第 offset 条起的搜索请求 */
    public Message toMessage(int offset) {
        // A new Message is built on every call and copies each criterion as it stands now, so one
        // params object can produce requests for several offsets, e.g. 0 and then 20.
        Message m = new Message();
        m.setGroupNo(groupNumber);
        m.setSearchType(searchType);
        m.setKeyword(keyword);
        m.setCategoryId(categoryId);
        m.setSourceId(sourceId);
        m.setSourceNumber(sourceNumber);
        m.setOffset(offset);
        return m;
    }
}
