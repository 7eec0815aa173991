/*
 * Node in a product category tree. Each group holds a name, an id, child groups, ancestor groups,
 * product entries and child ids, plus counts, level, order and type values that callers set.
 * Groups sort in ascending order through compareTo. getImageUrl builds an image address from the
 * configured image domain and imageGuid.
 */
package foodie.mock.foodie4mock.models;

import foodie.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ProductGroup implements Comparable {
    public static String ROOT_CATEGORY = "ROOT";

    protected String name = ROOT_CATEGORY;
    protected String id = null;
    protected boolean show_items = false;
    /**
     * num_children and num_entries are stored counts, set separately from the children and entries
     * lists.
     */
    protected int num_children = 0;
    protected int num_entries = 0;
    protected String imageGuid = "";
    /**
     * The lists start empty; set methods replace the list itself, add methods append to the
     * current one, and getters return the live list.
     */
    protected List<ProductGroup> children = new ArrayList<ProductGroup>();
    protected List<ProductGroup> ancestors = new ArrayList<ProductGroup>();
    protected List<ProductItem> entries = new ArrayList<ProductItem>();
    protected int level = 0;
    protected List<Integer> childIdList = new ArrayList<Integer>();
    protected int order = 0;
    protected int type = 0;

    public ProductGroup() {}

    /**
     * Sets name, id and show_items; the no-argument constructor keeps the name ROOT and a null id.
     */
    public ProductGroup(String name, String id, boolean show_items) {
        this.name = name;
        this.id = id;
        this.show_items = show_items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isShowItems() {
        return show_items;
    }

    public List<ProductGroup> getChildren() {
        return children;
    }

    public void setShowItems(boolean show_items) {
        this.show_items = show_items;
    }

    public void setChildren(List<ProductGroup> children) {
        this.children = children;
    }

    public void addChild(ProductGroup child) {
        this.children.add(child);
    }

    public void setEntries(List<ProductItem> entries) {
        this.entries = entries;
    }

    public List<ProductItem> getEntries() {
        return this.entries;
    }

    public void addEntry(ProductItem entry) {
        this.entries.add(entry);
    }

    public List<ProductGroup> getAncestors() {
        return ancestors;
    }

    public void setAncestors(List<ProductGroup> ancestors) {
        this.ancestors = ancestors;
    }

    public void addAncestor(ProductGroup ancestor) {
        this.ancestors.add(ancestor);
    }

    public List<Integer> getChildIdList() {
        return childIdList;
    }

    public void setChildIdList(List<Integer> childIds) {
        this.childIdList = childIds;
    }

    public void addChildId(Integer childId) {
        this.childIdList.add(childId);
    }

    public int getNumChildren() {
        return num_children;
    }

    public void setNumChildren(int num_children) {
        this.num_children = num_children;
    }

    public int getNumEntries() {
        return num_entries;
    }

    public void setNumEntries(int num_entries) {
        this.num_entries = num_entries;
    }

    public String getImageGuid() {
        return imageGuid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setImageGuid(String imageGuid) {
        this.imageGuid = imageGuid;
    }

    /**
     * Joins the configured image domain, size and imageGuid into a .png address, in the form
     * /images/entries/size/guid_0.png or /images/size/guid.png.
     */
    public String getImageUrl(String size) {
        String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
        if ("ee_release".toLowerCase() == "fi_release" || "ee_release".toLowerCase() == "fi_development") {
            return IMAGE_DOMAIN + "/images/entries/" + size + "/" + imageGuid + "_0.png";
        }
        else {
            return IMAGE_DOMAIN + "/images/" + size + "/" + imageGuid + ".png";
        }
    }

    /**
     * Sorts ascending by order, returning this group's order minus the other's, so 2 against 5
     * gives -3; the argument must be a ProductGroup, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        int compareOrder = ((ProductGroup) another).getOrder();
        int thisOrder = order;
        
        return thisOrder - compareOrder;
    }
}
