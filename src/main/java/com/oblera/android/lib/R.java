package com.oblera.android.lib;

public final class R {
	public static final class id {
		public static final int center=0x7f0c0013;

		public static final int left=0x7f0c0014;

		public static final int right=0x7f0c0015;
	}

	public static final class attr {
		public static final int ShapefillColor=0x7f010042;

		public static final int ShapestrokeColor=0x7f010040;

		public static final int ShapestrokeWidth=0x7f010041;

		public static final int cornerRadius=0x7f01003e;

		public static final int height=0x7f01000e;

		public static final int layout_x=0x7f01000f;

		public static final int layout_y=0x7f010010;

		public static final int text=0x7f010043;

		public static final int textColor=0x7f010044;

		public static final int textSize=0x7f010045;

		public static final int topOrientation=0x7f01003f;

		public static final int width=0x7f01000d;

	}

	public static final class styleable {
		public static final int[] DrawView=new int[]{com.oblera.android.lib.R.attr.width,
				com.oblera.android.lib.R.attr.height};

		public static final int DrawView_height=1;

		public static final int DrawView_width=0;

		public static final int[] EAbsoluteLayout=new int[]{com.oblera.android.lib.R.attr.layout_x,
				com.oblera.android.lib.R.attr.layout_y};

		public static final int EAbsoluteLayout_layout_x=0;

		public static final int EAbsoluteLayout_layout_y=1;

		public static final int[] ShapeRoundRectView=new int[]{com.oblera.android.lib.R.attr.cornerRadius};

		public static final int ShapeRoundRectView_cornerRadius=0;

		public static final int[] ShapeTriangleView=new int[]{com.oblera.android.lib.R.attr.topOrientation};

		public static final int ShapeTriangleView_topOrientation=0;

		public static final int[] ShapeView=new int[]{com.oblera.android.lib.R.attr.ShapestrokeColor,
				com.oblera.android.lib.R.attr.ShapestrokeWidth,
				com.oblera.android.lib.R.attr.ShapefillColor,
				com.oblera.android.lib.R.attr.text,
				com.oblera.android.lib.R.attr.textColor,
				com.oblera.android.lib.R.attr.textSize};

		public static final int ShapeView_ShapefillColor=2;

		public static final int ShapeView_ShapestrokeColor=0;

		public static final int ShapeView_ShapestrokeWidth=1;

		public static final int ShapeView_text=3;

		public static final int ShapeView_textColor=4;

		public static final int ShapeView_textSize=5;

	}
}
