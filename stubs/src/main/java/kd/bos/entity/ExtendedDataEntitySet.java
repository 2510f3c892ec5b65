// Stand-in for the host platform (kd.bos): the bills a push built, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> list = entities.computeIfAbsent(entityKey, k -> new ArrayList<>());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            list.add(dataEntity);
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
