// Stand-in for the host platform (kd.bos): the type of a data object (an entity or an entry).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();

    String getAlias();
}
