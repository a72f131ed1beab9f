/*
 * Stores column categories together with their label lists in two tables and rebuilds those links
 * on load. Labels are not nested in the category rows. Each label row is saved separately and
 * matched back to its category through categoryId when the categories are loaded.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.ColumnCategoriesLabelModel;
import com.zl.bulogame.po.ColumnCategoriesModelV2;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class ColumnCategoryDao{
    private FinalDb db;

    public ColumnCategoryDao(Context context){
        db = FinalDb.create(context);
    }
    
    /**
     * Saves every category's labels first, then the categories themselves. A category with null
     * labels is saved without any. Nothing is cleared first, so call clearCategories before saving
     * again to avoid duplicates.
     */
    public void saveCategories(List<ColumnCategoriesModelV2> categories){
        for (ColumnCategoriesModelV2 category : categories) {
            List<ColumnCategoriesLabelModel> labels = category.getLabels();
            
            if(labels != null)
                db.batchSave(category.getLabels());
        }
    	
    	db.batchSave(categories);
    }
    
    /**
     * Clears both tables by calling deleteByWhere with a null condition, labels first.
     */
    public void clearCategories(){
        db.deleteByWhere(ColumnCategoriesLabelModel.class, null);
        db.deleteByWhere(ColumnCategoriesModelV2.class, null);
    }
    public List<ColumnCategoriesModelV2> loadCategories(){
        List<ColumnCategoriesModelV2> categories = db.findAllByWhere(ColumnCategoriesModelV2.class, null);
        
        // Runs one label query per category, so the number of queries grows with the category
        // count.
        for (ColumnCategoriesModelV2 category : categories) {
            List<ColumnCategoriesLabelModel> labels = db.findAllByWhere(
                    ColumnCategoriesLabelModel.class,
                    "categoryId=" + category.getCategoryId());
            
            category.setLabels(labels);
        }
        
    	return categories;
    }
}
