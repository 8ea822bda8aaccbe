/*
 * Maps each kind of warning row to the layout resource to inflate and the id of the text view
 * inside it that receives the row's name; every constant overrides both abstract methods.
 */
package com.lanvolix.snow.warninglist;

import com.lanvolix.snow.R;

public enum WarningItemType {

	WARNING_LIST_ITEM {
		@Override
		public int getLayoutId() {
			return R.layout.warning_list_item;
		}

		@Override
		public int getNameId() {
			return R.id.warningName;
		}
	},

	WARNING_LIST_ITEM_MINIMAL {
		@Override
		public int getLayoutId() {
			return R.layout.warning_list_item_minimal;
		}

		@Override
		public int getNameId() {
			return R.id.warningNameMinimal;
		}
	},

	WARNING_LIST_ITEM_HEADER {
		@Override
		public int getLayoutId() {
			return R.layout.warning_list_item_header;
		}

		@Override
		public int getNameId() {
			// The header layout must therefore contain a view with the warningNameMinimal id, or
			// the name view will not be found.
			return R.id.warningNameMinimal; // reuse the minimal text view
		}
	};

	public abstract int getLayoutId();

	public abstract int getNameId();
}
