package kd.epm.far.business.epmclient.module.dto.property;

public class YAxisChartProperty {
    /**
     * 1: 个
     * 2: 十
     * 3: 百
     * 4: 千
     * 5: 万
     * 6: 十万
     * 7: 百万
     * 8: 千万
     * 9: 亿
     * 10: 千亿
     */
    private int moneyUnit = 1;

    /**
     * The codes jump from 9 (10^8) to 10 (10^11), with no code in between.
     */
    public int getMoneyUnit() {
        return moneyUnit;
    }

    public void setMoneyUnit(int moneyUnit) {
        this.moneyUnit = moneyUnit;
    }
}
