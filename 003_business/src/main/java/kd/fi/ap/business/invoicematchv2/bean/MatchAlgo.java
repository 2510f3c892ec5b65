/*
 * Lists the ways match values are combined, each with a value string and a sign character: NO uses
 * a comma, ADD a plus and SUBTRACT a minus.
 */
package kd.fi.ap.business.invoicematchv2.bean;

public enum MatchAlgo {

    NO("NO", ","),
    ADD("ADD", "+"),
    SUBTRACT("SUBTRACT", "-");


    private final String value;
    private final String sign;

    public String getValue() {
        return value;
    }

    /**
     * Returns the same string as getValue.
     */
    public String VALUE() { return value; }

    public String getSign() {
        return sign;
    }

    public String SIGN() { return sign; }


    MatchAlgo(String value, String sign) {
        this.value = value;
        this.sign = sign;
    }

    /**
     * The match is exact and case sensitive; "ADD" gives "+", while "add" or an unknown value
     * gives "", and a null value throws NullPointerException.
     */
    public static String getSignByValue(String value)
    {
        for(MatchAlgo matchAlgo:MatchAlgo.values())
        {
            if(value.equals(matchAlgo.getValue()))
                return matchAlgo.getSign();
        }
        return "";
    }

}
