package kd.fi.ap.business.invoicematch.botp;

/**
 * 关系转换器: turns the relation between matched bills of one relation type (see
 * kd.fi.ap.business.invoicematch.helper.EnumRelType) into the links the matching works with.
 * EnumRelType creates the converter of its type.
 */
public interface IRelationConverter {

}
