// Stand-in for the shared AR/AP library (kd.fi.arapcommon): gives the per-party detail rows of an initial balance.
package kd.fi.arapcommon.init;

import java.util.List;

import kd.fi.arapcommon.init.info.InitEntryInfo;

public interface IInitAsstactDetail {

    List<InitEntryInfo> getAsstDetail();
}
