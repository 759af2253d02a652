/*
 * Contract details built through setters and turned into JSON with the shared Gson instance; there
 * are no getters. The amount is a boxed Integer, so an amount that was never set stays null
 * instead of 0.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 合同：名称、金额、开始和结束日期，作为消息的 extra 发送
 */
public class CompactData {

    private String name;
    private Integer money;
    private String startDate;
    private String endDate;

    public void setName(String name) {
        this.name = name;
    }

    public void setMoney(Integer money) {
        this.money = money;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String toJson() {
        return JsonUtils.getGson().toJson(this);
    }
}
