// Stand-in for the SDK (kd.sdk): extension point run after a bill was imported.
package kd.sdk.fi.ap.extpoint.importext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

public interface IAfterImportDataExt {

    void afterImportData(ImportDataEventArgs e, IDataModel dataModel);
}
