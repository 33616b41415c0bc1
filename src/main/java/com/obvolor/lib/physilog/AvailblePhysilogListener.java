/*
 * Callback that receives the list of available Physilog sensors.
 */
package com.obvolor.lib.physilog;

import java.util.List;

public interface AvailblePhysilogListener {
    void availablePhysilogs(List<Physilog> physilogs);
}
