// Stand-in for the maker's core plug-in: the services it hands to dependent plug-ins.
package com.torreria.xzcore.api;

public record XzCoreApi(XzStorageService storage, XzKeyService keys, XzTaskService tasks, XzConfigService config) {
    public boolean isReady() {
        return storage.isOpen();
    }
}
