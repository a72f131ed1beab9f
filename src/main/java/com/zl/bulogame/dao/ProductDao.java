/*
 * Saves and loads ProductModel rows by brand id, encoding models before storage and decoding them
 * after loading.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.ProductModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class ProductDao {
	
	private FinalDb db;
	private String TAG = ProductDao.class.getSimpleName();

	public ProductDao(Context context) {
		db = FinalDb.create(context);
	}

	public void saveProducts(List<ProductModel> products) {
		for (ProductModel pm:products){
			// encode changes the caller's models in place before the batch save.
			pm.encode();
		}
		db.batchSave(products);
	}

	/**
	 * 根据品牌id删除产品
	 */
    public void deleteByBrand(int brandId) {
    	db.deleteByWhere(ProductModel.class, "brandId="+brandId);
	}

	public List<ProductModel> loadByBrand(int brandId) {
		// Each loaded model is decoded before the list is returned.
		List<ProductModel> products = db.findAllByWhere(ProductModel.class,"brandId="+brandId);
		for (ProductModel pm :products){
			pm.decode();
		}
		return products;
	}
}
