/*
 * Holds the title colour and drawable resource ids for the active colour theme. setTheme first
 * resets every field to the defaults, then overwrites part of them for themes 2 to 6.
 */
package com.quanevio.agahi;

public class Theme {


	public int titlecolor, barbg, shadow, newagahi, search, menu, menubg , bodybg;

	/**
	 * Ids other than 2 to 6, 1 included, keep the default theme. Themes 2 to 6 change only the
	 * title colour, barbg, menubg and bodybg; shadow, newagahi, search and menu keep their
	 * defaults.
	 */
	public void setTheme(int theme_id){
		
		defaultTheme();
		if(theme_id==2)Theme2();
		if(theme_id==3)Theme3();
		if(theme_id==4)Theme4();
		if(theme_id==5)Theme5();
		if(theme_id==6)Theme6();

	}
	public void defaultTheme(){
		// An ARGB value for opaque black. The other themes use opaque white.
		titlecolor=0xff000000;
		barbg=R.drawable.barbg;
		shadow=R.drawable.shadow;
		newagahi=R.drawable.newagahi;
		search=R.drawable.search;
		menu=R.drawable.menu;
		menubg=R.drawable.menubg;
		bodybg=R.drawable.gradient1;
	}
	/**
	 * This sets only four fields. Called on its own without defaultTheme first, it leaves the
	 * other fields from whichever theme ran before.
	 */
	public void Theme2(){
		titlecolor=0xffffffff;
		barbg=R.drawable.barbg2;
		menubg=R.drawable.menubg2;
		bodybg=R.drawable.gradient2;
	}
	public void Theme3(){
		titlecolor=0xffffffff;
		barbg=R.drawable.barbg3;
		menubg=R.drawable.menubg2;
		bodybg=R.drawable.gradient3;
	}
	public void Theme4(){
		titlecolor=0xffffffff;
		barbg=R.drawable.barbg4;
		menubg=R.drawable.menubg2;
		bodybg=R.drawable.gradient4;
	}
	public void Theme5(){
		titlecolor=0xffffffff;
		barbg=R.drawable.barbg5;
		menubg=R.drawable.menubg2;
		bodybg=R.drawable.gradient5;
	}
	public void Theme6(){
		titlecolor=0xffffffff;
		barbg=R.drawable.barbg6;
		menubg=R.drawable.menubg2;
		bodybg=R.drawable.gradient6;
	}
}
