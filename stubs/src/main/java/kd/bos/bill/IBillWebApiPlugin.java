// Stand-in for the host platform (kd.bos): marks a web API plug-in; its methods annotated ApiPostMapping are
// the API's entries (see kd.bos.openapi.common.custom.annotation).
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
