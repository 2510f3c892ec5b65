package kd.fi.ap.business.invoicematch.botp;

/**
 * BOTP关系转换器: the relation converter of the BOTP relation type (bills linked by push/convert).
 * EnumRelType.BOTP creates it by reflection, choosing the public constructor whose parameter
 * classes are the runtime classes of the given arguments; with no arguments the no-argument
 * constructor is used.
 */
public class BotpRelationConverter implements IRelationConverter {

    public BotpRelationConverter() {

    }
}
