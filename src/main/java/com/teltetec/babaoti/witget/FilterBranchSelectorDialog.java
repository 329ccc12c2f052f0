/*
 * Lets the user walk a stored catalog tree one level at a time in a list dialog and hands back the
 * chosen path of ids. onCreate loads the flat catalog list from Hawk and indexes it by id and by
 * level. getContentsArray then builds the entries for currentLevel. onSelection moves
 * currentLevel, the id and name stacks and the title up or down before rebuilding the list in
 * place. The OK button saves the level, last id and name path to Hawk and passes the id path to
 * the target fragment, which must implement BranchSelectCallback.
 */
package com.teltetec.babaoti.witget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.CatalogItem;
import com.teltetec.babaoti.util.ALog;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilterBranchSelectorDialog extends DialogFragment implements MaterialDialog.ListCallback {
    private static String TAG = FilterBranchSelectorDialog.class.getSimpleName();
    /**
     * True when the list on screen starts with the back entry, so onSelection reads position 0 as
     * going up; getContentsArray resets it from currentLevel on every rebuild.
     */
    private boolean canGoUp = false;
    /**
     * Level whose items are listed, starting at 1; it moves by one on each click and selects the
     * bucket read from catalogLevelMap.
     */
    private int currentLevel = 1;
    /**
     * Highest catalog_level in the stored list, or 0 when the list is empty; isLeaf counts every
     * item at this level as a leaf without scanning.
     */
    private int maxLevel = 0;
    /**
     * Title put back when onSelection returns to level 1; the dialog's first title comes from a
     * string resource instead.
     */
    private String title = "选择分支";
    private String currentId = "";
    /**
     * Ids and names of the branches chosen so far, root first; the two lists grow and shrink
     * together, one entry per step below level 1.
     */
    private LinkedList<String> selectedId;
    private LinkedList<String> selectedName;
    /**
     * Ids aligned index for index with the array getContentsArray last returned, so a clicked
     * position can be mapped back to an id.
     */
    private List<String> currentidsList;
    /**
     * Set by getContentsArray when any item at the current level is a leaf, whatever its parent;
     * onSelection clears it before each rebuild and reads it to decide whether OK shows.
     */
    private boolean showPositiveAction = false;
    /**
     * Item ids grouped by catalog_level, kept in stored list order.
     */
    private Map<Integer, List<String>> catalogLevelMap;
    private Map<String, CatalogItem> catalogItemMap;
    private BranchSelectCallback mCallback;
    private MaterialDialog dialog; // used to select folders
    private final MaterialDialog.ButtonCallback mButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            materialDialog.dismiss();
            // 保存选择的分支层级数
            Hawk.put("current_level", currentLevel);
            // 保存最后选择的id
            Hawk.put("current_id", selectedId.getLast());
            // 保存选择的分支名称列表
            Hawk.put("selected_path", selectedName);
            // 选择的分支id路径列表
            mCallback.onBranchSelection(selectedId);
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            materialDialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the Hawk.get below reads the stored catalog.
        Hawk.init(getActivity()).build(); // 初始化Hawk库Hawk是基于sharepref的工具
        catalogLevelMap = new HashMap<Integer, List<String>>();
        catalogItemMap = new HashMap<String, CatalogItem>();
        List<CatalogItem> list = Hawk.get("catalog_list");
        maxLevel = processCatalogList(list);

        selectedId = new LinkedList<>();
        selectedName = new LinkedList<>();
    }

    public static FilterBranchSelectorDialog newInstance(String startPath) {
        FilterBranchSelectorDialog dialog = new FilterBranchSelectorDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the display names for currentLevel and rebuilds currentidsList beside them. With goup
     * false it lists the non-leaf children of id. With goup true it lists the non-leaf items that
     * share id's parent, or every non-leaf item at the level when id is empty. Leaves are never
     * listed. Example: root A, child B, grandchild C (maxLevel 3). After picking A and then B,
     * level 3 holds only the leaf C, so the result is just the back entry and onSelection shows
     * OK.
     */
    String[] getContentsArray(String id, boolean goup) {
        if (currentLevel > 1) {
            canGoUp = true;
        } else {
            canGoUp = false;
        }
        List<String> idList = catalogLevelMap.get(currentLevel);
        List<String> results = new ArrayList<>();
        currentidsList = new ArrayList<>();
        if (canGoUp) {
            results.add(getActivity().getString(R.string.filter_dialog_back_up));
            // Keeps currentidsList aligned with results; this placeholder is never looked up,
            // because position 0 is handled as going back.
            currentidsList.add("first_level");
        }
        // A level with no items (an empty stored catalog list) lists nothing.
        for (int i = 0; idList != null && i < idList.size(); i++) {
            // Each id in catalogLevelMap has an item in catalogItemMap, since processCatalogList
            // fills both maps in one pass.
            CatalogItem item = catalogItemMap.get(idList.get(i));
            String catalogName = item.getCatalog_name();
            String catalogId = item.getId();
            if (isLeaf(catalogId)) { // 当前分支为叶子点击可以返回遮住窗口，浏览文件列表
                showPositiveAction = true;
            } else {
                if (goup) { // 返回上一界层分支目录选择
                    if (!id.equals("")) {
                        // id must be a known catalog id; its own pid picks the sibling group, so
                        // id itself is listed again.
                        CatalogItem parentItem = catalogItemMap.get(id); // 当前选中的id对应的item
                        String parendId = parentItem.getPid(); // 当前选中的id对应的item的pid
                        // 获取item的同级节点
                        if (item.getPid().equals(parendId)) { // 如果当前item的pid等于当前id的pid则为同级节点
                            results.add(catalogName);
                            ALog.i(TAG, "special  gen list goup------equal pid " + id + " self id " + catalogId + " self pid "
                                    + item.getPid());
                            currentidsList.add(catalogId);
                        }
                    } else {
                        results.add(catalogName);
                        ALog.i(TAG, "gen list goup------equal pid " + id + " self id " + catalogId + " self pid "
                                + item.getPid());
                        currentidsList.add(catalogId);
                    }
                } else {
                    // 进入下一级：列出当前id下的非叶子子分支
                    if (item.getPid().equals(id) && !isLeaf(item.getId())) {
                        ALog.i(TAG, "gen list not goup------equal pid " + id + " self id " + catalogId + " self pid " + item.getPid());
                        results.add(catalogName);
                        currentidsList.add(catalogId);
                    }
                }

            }
        }
        ALog.d(TAG, "result array in getContentArray is " + results.size());
        String[] arrayResult = new String[results.size()];
        results.toArray(arrayResult);
        return arrayResult;
    }


    /**
     * The first list is built with an empty id and goup true, so it holds every non-leaf item at
     * level 1. autoDismiss(false) keeps the dialog open on item clicks so the list can be swapped
     * in place, which is why the button callback dismisses by hand.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.filter_dialog_title))
                .items(getContentsArray("", true))
                .itemsCallback(this)
                .callback(mButtonCallback)
                .autoDismiss(false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .build();
        // Hidden at first because nothing has been chosen yet.
        dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        return dialog;
    }


    /**
     * On a normal click it moves one level down; on the back entry it moves one level up. It then
     * sets the title to the joined name path and rebuilds the list for the new level.
     */
    @Override
    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
        ALog.d(TAG, "***************onSelection");
        boolean isGoUp = false;
        // 非第一级时列表首项为返回项（id为first_level），点击它即返回上一级
        if (canGoUp && position == 0) {
            isGoUp = true;
            currentLevel--;
            currentId = selectedId.getLast(); // 返回时以当前节点id查找其同级节点
            selectedId.removeLast(); // 移除最后一个选择的id
            selectedName.removeLast();// 移除最后一个选择的名字
        } else {
            isGoUp = false;
            currentLevel++;
            // position indexes currentidsList, which must still match the array on screen.
            currentId = currentidsList.get(position);
            canGoUp = true;
            selectedId.add(currentId);
            selectedName.add(text.toString());
        }
        ALog.d(TAG, "======currentLevel " + currentLevel + "  current name " + text + "   currentid " + currentId);
        if (currentLevel == 1) {
            dialog.setTitle(title);
        } else {
            // For example, names [Docs, Math] give the title Docs/Math.
            String selectedNames = TextUtils.join("/", selectedName);
            String selectedIds = TextUtils.join("  ", selectedId);
            ALog.d(TAG, "********** selectedName " + selectedNames + "    selectedIds " + selectedIds);
            dialog.setTitle(selectedNames);
        }
        // Cleared here so the flag reflects only the level about to be built.
        showPositiveAction = false;

        String[] result = getContentsArray(currentId, isGoUp);
        // More than one entry means there are real branches to show, and OK appears only if this
        // level also has a leaf. Past maxLevel, or with no entries, the old list stays.
        if (currentLevel <= maxLevel && result.length > 1) {
            dialog.setItems(result);
            // Back at level 1 nothing is selected, so OK stays hidden as in onCreateDialog.
            if (!showPositiveAction || selectedId.isEmpty()) {
                dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
            } else {
                dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
            }
        } else if (result.length == 1) {
            dialog.setItems(result);
            dialog.setSelectedIndex(position);
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The caller must set a target fragment that implements BranchSelectCallback before the
        // dialog attaches; otherwise the cast fails here or mCallback stays null.
        mCallback = (BranchSelectCallback) getTargetFragment();
    }

    /**
     * Fills both lookup maps in one pass and returns the highest catalog_level. Example: ids a, b,
     * c, d at levels 1, 2, 2, 3 give {1:[a], 2:[b,c], 3:[d]} and return 3. An empty list returns 0
     * and leaves the maps untouched. A repeated id keeps its last item in catalogItemMap but
     * appears once per occurrence in catalogLevelMap.
     */
    private int processCatalogList(List<CatalogItem> list) {
        int maxlevel = 0;
        if (list.size() == 0) {
            return 0;
        }
        catalogLevelMap.clear();
        catalogItemMap.clear();
        ALog.d(TAG, "catalog list size is " + list.size());
        for (int index = 0; index < list.size(); index++) {
            CatalogItem catalogItem = list.get(index);
            int catalog_level = catalogItem.getCatalog_level();
            ALog.d(TAG, "Processing catalog level is " + catalog_level);
            String id = catalogItem.getId();
            if (catalog_level > maxlevel) {
                maxlevel = catalog_level;
            }
            catalogItemMap.put(id, catalogItem);
            if (catalogLevelMap.containsKey(catalog_level)) {
                catalogLevelMap.get(catalog_level).add(catalogItem.getId());
            } else {
                List<String> catalog_level_list = new ArrayList<String>();
                catalog_level_list.add(catalogItem.getId());
                catalogLevelMap.put(catalog_level, catalog_level_list);
            }
        }

        ALog.d(TAG, " catalogitemmap size is " + catalogItemMap.keySet().size());
        ALog.d(TAG, " the max level is " + maxlevel + " catalogLevelMap size " + catalogLevelMap.keySet().size());
        return maxlevel;
    }

    private boolean isValidLastDir(String id) {
        ALog.i(TAG, "======isValidLastDir " + id);
        boolean result = true;
        boolean hasChild = false;
        boolean hasGrandChild = false;
        String childId = "";
        CatalogItem item = catalogItemMap.get(id);
        int catalog_level = item.getCatalog_level();
        int nextLevel = catalog_level + 1;
        if (nextLevel <= maxLevel) {
            List<String> catalogList = catalogLevelMap.get(nextLevel);
            for (int i = 0; i < catalogList.size(); i++) {
                CatalogItem childItem = catalogItemMap.get(catalogList.get(i));
                if (childItem.getPid().equals(id)) {
                    hasChild = true;
                    childId = childItem.getId();
                    break;
                } else {
                    childId = childItem.getId();
                    hasChild = false;
                }
            }
            if (nextLevel == maxLevel || hasChild) {
                return true;
            }
            List<String> catalogListLast = catalogLevelMap.get(nextLevel + 1);
            for (int i = 0; i < catalogListLast.size(); i++) {
                CatalogItem childItem = catalogItemMap.get(catalogListLast.get(i));
                if (childItem.getPid().equals(childId)) {
                    hasGrandChild = true;
                    break;
                } else {
                    hasGrandChild = false;
                }
            }
        }
        if (!hasChild || hasGrandChild) {
            result = false;
        }
        return result;
    }

    /**
     * An item is a leaf when no item one level below names it as pid, and items at maxLevel are
     * leaves at once. Whenever the next level is not past maxLevel, catalogLevelMap must have a
     * bucket for it, and id must be in catalogItemMap.
     */
    private boolean isLeaf(String id) {
        boolean hasChild = false;
        CatalogItem item = catalogItemMap.get(id);
        int catalog_level = item.getCatalog_level();
        int nextLevel = catalog_level + 1;
        if (nextLevel <= maxLevel) {
            List<String> catalogList = catalogLevelMap.get(nextLevel);
            for (int i = 0; i < catalogList.size(); i++) {
                CatalogItem childItem = catalogItemMap.get(catalogList.get(i));
                if (childItem.getPid().equals(id)) {
                    hasChild = true;
                    break;
                } else {
                    hasChild = false;
                }
            }
        }
        ALog.i(TAG, "========= id " + item.getCatalog_name() + " is Leaf " + !hasChild);
        return !hasChild;
    }

    private static class FolderSorter implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Receives the chosen id path, root first, when OK is pressed.
     */
    public interface BranchSelectCallback {
        void onBranchSelection(List<String> list);
    }
}
