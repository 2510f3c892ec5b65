// Stand-in for the shared AR/AP library (kd.fi.arapcommon): key of an initial balance row (party type, party, currency).
package kd.fi.arapcommon.init.info;

import java.util.Objects;

public class MergeKey {

    private final String asstActType;
    private final long asst;
    private final long currency;

    public MergeKey(String asstActType, long asst, long currency) {
        this.asstActType = asstActType;
        this.asst = asst;
        this.currency = currency;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public long getAsst() {
        return asst;
    }

    public long getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MergeKey)) {
            return false;
        }
        MergeKey other = (MergeKey) o;
        return asst == other.asst && currency == other.currency && Objects.equals(asstActType, other.asstActType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(asstActType, asst, currency);
    }
}
