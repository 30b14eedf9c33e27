// Stand-in for the maker's scheduler framework (not here): the module that owns a scheduled task.
package com.adventnet.cis.service;

public class SegmentationParameters {

    private String ownerModuleName;

    public void setOwnerModuleName(String ownerModuleName) {
        this.ownerModuleName = ownerModuleName;
    }
}
