// Stand-in for the shared AR/AP library (kd.fi.arapcommon): material facts of one imported row (material, units, conversion rate, tax rate).
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class MaterialRow {

    private long materialPk;
    private long measureUnitPk;
    private long baseUnitPk;
    private String specType;
    private long taxRatePk;
    private BigDecimal unitCoefficient;

    public long getMaterialPk() {
        return materialPk;
    }

    public void setMaterialPk(long materialPk) {
        this.materialPk = materialPk;
    }

    public long getMeasureUnitPk() {
        return measureUnitPk;
    }

    public void setMeasureUnitPk(long measureUnitPk) {
        this.measureUnitPk = measureUnitPk;
    }

    public long getBaseUnitPk() {
        return baseUnitPk;
    }

    public void setBaseUnitPk(long baseUnitPk) {
        this.baseUnitPk = baseUnitPk;
    }

    public String getSpecType() {
        return specType;
    }

    public void setSpecType(String specType) {
        this.specType = specType;
    }

    public long getTaxRatePk() {
        return taxRatePk;
    }

    public void setTaxRatePk(long taxRatePk) {
        this.taxRatePk = taxRatePk;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }
}
