/*
 * Caches hot products for each logged-in user. Clearing and loading are limited to rows whose
 * currentUID equals the uid that Global holds.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.HotProductModel;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class HotProductDao {

	private FinalDb db;

	public HotProductDao(Context context) {
		db = FinalDb.create(context);
	}

	public void saveProducts(List<HotProductModel> products) {
		// currentUID is not set here, so only products already carrying the current uid will show
		// up in loadProducts.
		db.batchSave(products);
	}

	public void clearProducts() {
		db.deleteByWhere(HotProductModel.class, "currentUID="+Global.get().getUid());
	}

	public List<HotProductModel> loadProducts() {
		List<HotProductModel> products = db.findAllByWhere(HotProductModel.class,"currentUID="+Global.get().getUid());
		for (int i = 0; i < products.size(); i++) {
			HotProductModel product = products.get(i);
			// Each loaded product is decoded before the list is returned.
			product.decode();
		}
		return products;
	}
}
