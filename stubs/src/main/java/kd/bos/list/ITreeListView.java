// Stands in for the host platform: a list with a tree beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView extends IListView {

    ITreeView getTreeView();

    ITreeModel getTreeModel();
}
