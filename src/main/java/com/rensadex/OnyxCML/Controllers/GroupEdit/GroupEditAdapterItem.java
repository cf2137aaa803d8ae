package com.rensadex.OnyxCML.Controllers.GroupEdit;

/**
 * One device row of the group editor. isSelected is the row's check mark and is what
 * GroupEditFragment.updateGroup reads.
 */
public class GroupEditAdapterItem {

    public String name;
    public String dsn;
    public Number key;
    public boolean isSelected;

    public GroupEditAdapterItem(String name, String dsn, Number key, boolean isSelected) {
        this.name = name;
        this.dsn = dsn;
        this.key = key;
        this.isSelected = isSelected;
    }
}
