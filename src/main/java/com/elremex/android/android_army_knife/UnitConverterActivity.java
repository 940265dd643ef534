/*
 * Runs a unit converter screen that moves through three lists chosen by the state field:
 * categories (0), the units of one category (1) and converted results (2). Picking a unit calls
 * convertTo, which parses the number field and converts the value into every other unit of the
 * category. It does so through JScience unit converters, per-entry factors or ConvI callbacks,
 * then sorts the values so those nearest 1 come first and shows them through ResultsAdapter.
 * Typing while results are shown reruns convertTo with the remembered unit index, and tapping a
 * result opens managed dialog 1, which can copy the line to the clipboard. Labels come from string
 * resources plus optional "_short" resources, and numbers are formatted by DisplayNumberHelper
 * with the precision preference.
 */
package com.elremex.android.android_army_knife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elremex.android.calculator.DisplayNumberHelper;
import com.elremex.android.utils.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.measure.unit.NonSI;
import javax.measure.unit.ProductUnit;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

@SuppressWarnings({"ImplicitArrayToString", "StringConcatenationMissingWhitespace",
	"AssignmentToCollectionOrArrayFieldFromParameter"})
public class UnitConverterActivity extends SwissBaseActivity
	{
	@Override
	public String getActivityName ()
		{
		return getString (R.string.appname_unitconverter);
		}
	
	// Going back from results to the unit list keeps selectedCategory, so the same units reappear,
	// and the number field keeps its text.
	@Override
	public void onBackKeyPressed ()
		{
		// step back: results -> subcategories -> categories -> close
		if (state == 0)
			finish();
		else if (state == 1)
			showCategories();
		else if (state == 2)
			showSubcategories (selectedCategory);
		}

	// quantities with a unit: value in that unit = value * factor
	// quantities with a base unit reference: value = value in the reference unit * factor
	// mileage quantities are converted via the first entry (km/l)
	public static final MyCategory CATEGORIES[] =
	{
	new MyCategory
	(
	R.string.conv_cat_length ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_len_km , SI.KILOMETER)
		,
		new MyQuantity (R.string.conv_len_mt ,  SI.METER)
		,
		new MyQuantity (R.string.conv_len_cm , SI.CENTIMETER )
		,
		new MyQuantity (R.string.conv_len_mm , SI.MILLIMETER )
		,
		new MyQuantity (R.string.conv_len_mile , NonSI.MILE)
		,
		new MyQuantity (R.string.conv_len_feet , NonSI.FOOT)
		,
		new MyQuantity (R.string.conv_len_yard , NonSI.YARD)
		,
		new MyQuantity (R.string.conv_len_inch , NonSI.INCH)
		,
		new MyQuantity (R.string.conv_len_nautical_mile , NonSI.NAUTICAL_MILE)
		,
		new MyQuantity (R.string.conv_len_fathom ,  SI.METER , 1.8288)
		,
		new MyQuantity (R.string.conv_len_lightyear , NonSI.LIGHT_YEAR)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_weight ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_wg_kg , SI.KILOGRAM)
		,
		new MyQuantity (R.string.conv_wg_gram ,  SI.GRAM)
		,
		new MyQuantity (R.string.conv_wg_milligram ,  SI.GRAM , 0.001)
		,
		new MyQuantity (R.string.conv_wg_ton_si ,  SI.KILOGRAM , 1000.0 )
		,
		new MyQuantity (R.string.conv_wg_ton_short , NonSI.TON_US)
		,
		new MyQuantity (R.string.conv_wg_ton_long , NonSI.TON_UK)
		,
		new MyQuantity (R.string.conv_wg_pound , NonSI.POUND )
		,
		new MyQuantity (R.string.conv_wg_ounce , NonSI.OUNCE)
		,
		new MyQuantity (R.string.conv_wg_stone ,  SI.KILOGRAM , 6.35029318 )
		,
		new MyQuantity (R.string.conv_wg_hundredweight_short ,  NonSI.POUND , 100.0)
		,
		new MyQuantity (R.string.conv_wg_hundredweight_long ,  NonSI.POUND , 112.0)
		,
		new MyQuantity (R.string.conv_wg_grain ,  SI.GRAM , 0.06479891  )
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_temperature ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_temp_celsius , SI.CELSIUS)
		,
		new MyQuantity (R.string.conv_temp_fahrenheit , NonSI.FAHRENHEIT)
		,
		new MyQuantity (R.string.conv_temp_kelvin ,  SI.KELVIN)
		,
		new MyQuantity (R.string.conv_temp_rankine ,  SI.KELVIN , 0.55555555556)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_volume ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_vol_litres ,  SI.CUBIC_METRE , 0.001)
		, // 0.001 m3 per litre
		new MyQuantity (R.string.conv_vol_cubic_metres ,  SI.CUBIC_METRE)
		,
		new MyQuantity (R.string.conv_vol_millilitres ,  SI.CUBIC_METRE , 1e-6)
		,
		new MyQuantity (R.string.conv_vol_cubic_inches, NonSI.CUBIC_INCH)
		,
		new MyQuantity (R.string.conv_vol_cubic_feet ,  SI.CUBIC_METRE , 0.02831685)
		,
		new MyQuantity (R.string.conv_vol_cubic_yards ,  SI.CUBIC_METRE , 0.7645549)
		,
		new MyQuantity (R.string.conv_vol_gallon_us ,  NonSI.GALLON_LIQUID_US)
		,
		new MyQuantity (R.string.conv_vol_gallon_imp ,  NonSI.GALLON_UK)
		,
		new MyQuantity (R.string.conv_vol_ounce_us ,  NonSI.OUNCE_LIQUID_US)
		,
		new MyQuantity (R.string.conv_vol_ounce_imp ,  NonSI.OUNCE_LIQUID_UK)
		,
		new MyQuantity (R.string.conv_vol_pint ,  SI.CUBIC_METRE , 4.73176473e-4)
		,
		new MyQuantity (R.string.conv_vol_pint_imp, SI.CUBIC_METRE , 5.6826125e-4)
		,
		new MyQuantity (R.string.conv_vol_quart_us,  NonSI.GALLON_LIQUID_US , 0.25)
		,
		new MyQuantity (R.string.conv_vol_barrel ,  SI.CUBIC_METRE , 0.119240471196)
		,
		new MyQuantity (R.string.conv_vol_teaspoon ,  SI.CUBIC_METRE , 5E-6)
		,
		new MyQuantity (R.string.conv_vol_tablespoon ,  SI.CUBIC_METRE , 0.000015)
		,
		new MyQuantity (R.string.conv_vol_cup ,  SI.CUBIC_METRE , 0.00024)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_pressure ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_pres_pascal , SI.PASCAL)
		,
		new MyQuantity (R.string.conv_pres_atmosphere , NonSI.ATMOSPHERE)
		,
		new MyQuantity (R.string.conv_pres_bar ,  NonSI.BAR)
		,
		new MyQuantity (R.string.conv_pres_mbar ,  NonSI.BAR , 0.001)
		,
		new MyQuantity (R.string.conv_pres_inchofmercury , NonSI.INCH_OF_MERCURY)
		,
		new MyQuantity (R.string.conv_pres_mmmercury , NonSI.MILLIMETER_OF_MERCURY)
		,
		new MyQuantity (R.string.conv_pres_psi , SI.PASCAL , 6894.7572932)
		,
		new MyQuantity (R.string.conv_pres_inchofwater , SI.PASCAL , 248.84)
		,
		new MyQuantity (R.string.conv_pres_centimeter_of_water , SI.PASCAL , 98.06)
		,
		new MyQuantity (R.string.conv_pres_tons_square_foot , SI.PASCAL , 9.576e4)
		,
		new MyQuantity (R.string.conv_pres_pounds_square_foot , SI.PASCAL , 47.88)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_area ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_area_square_metres , SI.SQUARE_METRE )
		,
		new MyQuantity (R.string.conv_area_square_centimetres , (ProductUnit) SI.SQUARE_METRE , 1e4)
		,
		new MyQuantity (R.string.conv_area_square_millimetres , (ProductUnit) SI.SQUARE_METRE , 1e6)
		,
		new MyQuantity (R.string.conv_area_square_kilometres , (ProductUnit) SI.SQUARE_METRE , 1e-6)
		,
		new MyQuantity (R.string.conv_area_hectare , NonSI.HECTARE)
		,
		new MyQuantity (R.string.conv_area_sq_inches ,  (ProductUnit) SI.SQUARE_METRE , 1550.0031)
		,
		new MyQuantity (R.string.conv_area_sq_feet ,  (ProductUnit) SI.SQUARE_METRE , 10.76391042)
		,
		new MyQuantity (R.string.conv_area_sq_yards ,  (ProductUnit) SI.SQUARE_METRE , 1.195990046)
		,
		new MyQuantity (R.string.conv_area_sq_miles ,  (ProductUnit) SI.SQUARE_METRE , 3.861021585e-7 )
		,
		new MyQuantity (R.string.conv_area_acres ,  (ProductUnit) SI.SQUARE_METRE , 0.0002471053814671653)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_speed ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_speed_metres_sec , SI.METERS_PER_SECOND)
		,
		new MyQuantity (R.string.conv_speed_km_hour , NonSI.KILOMETERS_PER_HOUR)
		,
		new MyQuantity (R.string.conv_speed_feet_second ,  SI.METERS_PER_SECOND , 0.3048000000012192)
		,
		new MyQuantity (R.string.conv_speed_miles_hour , NonSI.MILES_PER_HOUR)
		,
		new MyQuantity (R.string.conv_speed_knots , NonSI.KNOT)
		,
		new MyQuantity (R.string.conv_speed_mach , NonSI.MACH)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_power ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_power_w , SI.WATT)
		,
		new MyQuantity (R.string.conv_power_kw ,  SI.WATT , 1e3)
		,
		new MyQuantity (R.string.conv_power_mw ,  SI.WATT , 1e6)
		,
		new MyQuantity (R.string.conv_power_hp , NonSI.HORSEPOWER)
		,
		new MyQuantity (R.string.conv_power_cal_sec ,  SI.WATT , 4.186799999956105 )
		,
		new MyQuantity (R.string.conv_power_btuh ,  SI.WATT , 0.29307107017462214)
		}
	)
	,
	new MyCategory
	(
	R.string.conv_cat_energy ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_energy_joule , SI.JOULE)
		,
		new MyQuantity (R.string.conv_energy_kwh ,  SI.JOULE , 3.6e6)
		,
		new MyQuantity (R.string.conv_energy_kcal ,  SI.JOULE , 4184)
		,
		new MyQuantity (R.string.conv_energy_cal ,  SI.JOULE , 4.184)
		,
		new MyQuantity (R.string.conv_energy_btu ,  SI.JOULE , 1055)
		}
	)
	,
	new MyCategory
	(
	 R.string.conv_cat_mileage ,
	 new MyQuantity []
		 {
		 // first is always base unit !
		 new MyQuantity (R.string.conv_mileage_km_l, new ConvI()
			 {
			 // The first mileage entry is the conversion base, so both directions return the value
			 // unchanged.
			 @Override
			 public double toBase (final double value)
				 {
				 return value;
				 }

			 @Override
			 public double fromBase (final double value)
				 {
				 return value;
				 }
			 })
		 ,
		 new MyQuantity (R.string.conv_mileage_l100km, new ConvI()
			 {
			 @Override
			 public double toBase (final double value)
				 {
				 // Takes 100 over the value to reach the base: 8 gives 12.5. An input of 0 divides
				 // by zero in double arithmetic and yields Infinity rather than throwing.
				 return 1.0 / value * 100.0;
				 }

			 @Override
			 public double fromBase (final double value)
				 {
				 // Inverse of toBase: 12.5 gives 100 / 12.5 = 8.
				 return 100 / value;
				 }
			 })
		 ,
		 new MyQuantity (R.string.conv_mileage_mpg_us, new ConvI()
			 {
			 @Override
			 public double toBase (final double value)
				 {
				 // Divides by the constant to reach the base: 30 gives about 12.75.
				 return value / 2.352145833;
				 }

			 @Override
			 public double fromBase (final double value)
				 {
				 // Multiplies by the same constant, so 12.75 gives back about 30.
				 return value * 2.352145833;
				 }
			 })
		 ,
		 new MyQuantity (R.string.conv_mileage_mpg_imp, new ConvI()
			 {
			 @Override
			 public double toBase (final double value)
				 {
				 // Same pattern with another constant: 40 gives about 14.16.
				 return value / 2.824809363;
				 }

			 @Override
			 public double fromBase (final double value)
				 {
				 // Multiplies back, so 14.16 gives about 40.
				 return value * 2.824809363;
				 }
			 })
		 }
	 )
	,
	new MyCategory
	(
	R.string.conv_cat_data ,
	new MyQuantity []
		{
		new MyQuantity (R.string.conv_data_bit , SI.BIT )
		,
		new MyQuantity (R.string.conv_data_byte , NonSI.BYTE)
		,
		new MyQuantity (R.string.conv_data_kbyte ,  NonSI.BYTE , 1024.0 )
		,
		new MyQuantity (R.string.conv_data_mbyte ,  NonSI.BYTE , 1024.0*1024.0 )
		,
		new MyQuantity (R.string.conv_data_gbyte ,  NonSI.BYTE , 1024.0*1024.0*1024.0 )
		,
		new MyQuantity (R.string.conv_data_tbyte ,  NonSI.BYTE , 1024.0*1024.0*1024.0*1024.0 )
		,
		new MyQuantity (R.string.conv_data_pbyte ,  NonSI.BYTE , 1024.0*1024.0*1024.0*1024.0*1024.0 )
		,
		new MyQuantity (R.string.conv_data_ebyte ,  NonSI.BYTE , 1024.0*1024.0*1024.0*1024.0*1024.0*1024.0 )
		,
		new MyQuantity (R.string.conv_data_iso_kbit ,  SI.BIT , 1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_kbyte , NonSI.BYTE , 1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_mbit , SI.BIT , 1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_mbyte , NonSI.BYTE , 1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_gbit , SI.BIT , 1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_gbyte , NonSI.BYTE , 1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_tbit , SI.BIT , 1000.0*1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_tbyte , NonSI.BYTE , 1000.0*1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_pbit , SI.BIT , 1000.0*1000.0*1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_pbyte , NonSI.BYTE , 1000.0*1000.0*1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_ebit , SI.BIT , 1000.0*1000.0*1000.0*1000.0*1000.0*1000.0)
		,
		new MyQuantity (R.string.conv_data_iso_ebyte , NonSI.BYTE , 1000.0*1000.0*1000.0*1000.0*1000.0*1000.0)
		}
	)
	};
	
	// Pairs a category name resource with its ordered units; array order is the on-screen order
	// and, for converter-based categories, index 0 is the conversion base.
	public static class MyCategory
		{
		public final int nameResId;
		/**
		 * Not final because it needs an activity; since CATEGORIES is static, onCreate replaces it
		 * for every category in each new activity instance.
		 */
		public SubcategoriesAdapter subcategoriesAdapter;
		public final MyQuantity [] quantities;
		
		public MyCategory (final int nameResId , final MyQuantity[] quantities)
			{
			this.quantities = quantities;
			this.nameResId = nameResId;
			}
		}
	
	// Describes one unit in one of three modes: a JScience unit with a factor, a reference
	// ProductUnit with a factor and a null unit, or a ConvI pair with unit and baseUnitRef null
	// and factor 0. convertTo picks its path by testing converter, unit and baseUnitRef for null.
	public static class MyQuantity
		{
		public final int nameResId;
		/**
		 * For unit entries, how many of unit one of this quantity equals (the fathom entry: 1.8288
		 * m). For baseUnitRef entries, how many of this quantity make one reference unit (square
		 * centimetres: 1e4 per square metre), so the two modes apply it in opposite directions.
		 */
		public double factor;
		public Unit unit;
		public Unit baseUnitRef = null;
		public final ConvI converter;
		/**
		 * Cache filled by getQuantityLabel; as the quantities are static it is shared by all
		 * activity instances, and it stays null, with the lookup retried, while no short resource
		 * exists.
		 */
		public String shortLabel;


		/**
		 * A ProductUnit argument selects this constructor. unit stays null and the quantity is
		 * converted through baseUnitRef. Entries given a plain Unit pick the next constructor
		 * instead, so their unit is set and baseUnitRef stays null.
		 */
		public MyQuantity (final int nameResId , ProductUnit baseUnitRef , double factor)
			{
			this (nameResId , (Unit) null);
			this.factor = factor;
			this.baseUnitRef = baseUnitRef;
			}

		/**
		 * Runs the two-argument constructor first, so converter is null, then overwrites its
		 * default factor of 1.
		 */
		public MyQuantity (final int nameResId , Unit unit , double factor)
			{
			this (nameResId , unit);
			this.factor = factor;
			}
		
		/**
		 * Base for unit entries: factor 1 and no converter; the ProductUnit constructor also runs
		 * it, with a null unit.
		 */
		public MyQuantity (final int nameResId , Unit unit)
			{
			this.nameResId = nameResId;
			this.unit = unit;
			this.factor = 1;
			this.converter = null;
			}
		
		/**
		 * Leaves unit, baseUnitRef and factor at their defaults, so convertTo must check converter
		 * before any factor-based path.
		 */
		public MyQuantity (final int nameResId , ConvI converter)
			{
			this.nameResId = nameResId;
			this.converter = converter;
			}
		
		/**
		 * Capitalizes the first letter of the localized name, e.g. "metre" becomes "Metre"; an
		 * empty string makes charAt throw and the catch returns the name unchanged.
		 */
		public String getName (final UnitConverterActivity activity)
			{
			try
				{
				String name = activity.getString (nameResId);
				String first = String.valueOf (Character.toUpperCase (name.charAt (0)));
				String rest = name.substring (1);
				
				return first + rest;
				}
			catch (final Exception ignored)
				{
				return activity.getString (nameResId);
				}
			}
		}
	
	
	// Working record used only inside convertTo for sorting; magnitude is the absolute value when
	// at least 1 and its reciprocal otherwise, so 0.001 and 1000 both rank as 1000.
	public class ConvertedItem
	{
		public MyQuantity quantity;
		public double value;
		// for sorting:
		public double magnitude;

	}
	
	// Quantity and value pair handed to ResultsAdapter and, through selectedResult, to the result
	// dialog.
	public class ResultClass
		{
		public final MyQuantity quantity;
		public final double value;
		
		public ResultClass (final MyQuantity q , final double value)
			{
			this.quantity = q;
			this.value = value;
			}
		}
	
	// Lists category names as strings; getItem and getItemId return placeholders, so click
	// handling relies on the position alone.
	public class CategoriesAdapter extends BaseAdapter
		{
		public final ArrayList items;
		public final LayoutInflater inflater;
		
		public CategoriesAdapter (final Activity context , final ArrayList items)
			{
			super ();
			
			this.items = items;
			
			inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			}
		
		@Override
		public int getCount ()
			{
			return items.size();
			}
		
		@Override
		public Object getItem (final int position)
			{
			return null;
			}
		
		@Override
		public long getItemId (final int position)
			{
			return 0;
			}
		
		@Override
		public View getView (final int position , final View convertView , final ViewGroup parent)
			{
			View view;
			Holder holder;
			
			if (convertView == null)
				{
				// The font size is applied only when a row is inflated; recycled rows keep the
				// size they were created with.
				view = inflater.inflate (R.layout.unitconverter_list1 , null);
				// set up the ViewHolder
				holder = new Holder();
				holder.text = view.findViewById (R.id.text1);
				holder.text.setTextSize (TypedValue.COMPLEX_UNIT_SP , listFontSize);
				// store holder with view
				view.setTag (holder);
				}
			else
				{
				view = convertView;
				holder = (Holder)view.getTag();
				}
			
			try
				{
				// Items are cast to String; any failure shows the literal "error" instead of
				// breaking the list.
				holder.text.setText ((String)items.get (position));
				}
			catch (final Exception e)
				{
				holder.text.setText ("error");
				}
			
			return view;
			}
		
		public class Holder
			{
			public TextView text;
			}
		}
	
	// Shows one category's units with their optional short label; as an inner class it uses the
	// activity's getQuantityLabel and listFontSize.
	public class SubcategoriesAdapter extends BaseAdapter
		{
		public final MyQuantity[] quantities;
		public final LayoutInflater inflater;
		
		public SubcategoriesAdapter (final Activity context ,
				final MyQuantity[] quantities)
			{
			super ();
			
			this.quantities = quantities;
			
			inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			}
		
		@Override
		public int getCount ()
			{
			return quantities.length;
			}
		
		@Override
		public Object getItem (final int position)
			{
			return null;
			}
		
		@Override
		public long getItemId (final int position)
			{
			return 0;
			}
		
		@Override
		public View getView (final int position , final View convertView , final ViewGroup parent)
			{
			View view;
			Holder holder;
			
			if (convertView == null)
				{
				view = inflater.inflate (R.layout.unitconverter_list1 , null);
				// set up the ViewHolder
				holder = new Holder();
				holder.text = view.findViewById (R.id.text1);
				holder.text.setTextSize (TypedValue.COMPLEX_UNIT_SP , listFontSize);
				// store holder with view
				view.setTag (holder);
				}
			else
				{
				view = convertView;
				holder = (Holder)view.getTag();
				}
			
			try
				{
				final MyQuantity q  = quantities [position];
				// The label carries font, bold and superscript tags, so it must go through
				// Html.fromHtml.
				holder.text.setText (Html.fromHtml(getQuantityLabel(q)));
				}
			catch (final Exception e)
				{
				holder.text.setText ("error");
				}
			
			return view;
			}
		
		public class Holder
			{
			public TextView text;
			}
		}
	
	// Renders each ResultClass in the order convertTo sorted them.
	public class ResultsAdapter extends BaseAdapter
		{
		public final ArrayList results;
		public final LayoutInflater inflater;
		
		public ResultsAdapter (final UnitConverterActivity context , final ArrayList results)
			{
			super ();
			
			this.results = results;
			
			inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			}
		
		@Override
		public int getCount ()
			{
			return results.size();
			}
		
		@Override
		public Object getItem (final int position)
			{
			return null;
			}
		
		@Override
		public long getItemId (final int position)
			{
			return 0;
			}
		
		@Override
		public View getView (final int position , final View convertView , final ViewGroup parent)
			{
			View view;
			TextView text;
			
			if (convertView == null)
				{
				view = inflater.inflate (R.layout.unitconverter_list1 , null);
				text = view.findViewById (R.id.text1);
				text.setTextSize (TypedValue.COMPLEX_UNIT_SP , listFontSize);
				// Unlike the other adapters, the tag holds the TextView itself rather than a
				// holder object.
				view.setTag (text);
				}
			else
				{
				view = convertView;
				text = (TextView)view.getTag();
				}
			
			try
				{
				final MyQuantity q = ((ResultClass)results.get (position)).quantity;
				final double value =  ((ResultClass)results.get (position)).value;

				// Builds e.g. "Name, <short>: <b>number</b>", with formatNumber possibly adding a
				// superscript exponent.
				final String line = getQuantityLabel(q) +  ": " +
						"<b>" + formatNumber (value) + "</b>";

				text.setText (Html.fromHtml(line));
				}
			catch (final Exception e)
				{
				text.setText ("error");
				}
			
			return view;
			}
		}
	
	public ListView selectionList , resultsList;
	public CategoriesAdapter categoriesAdapter;
	public TextView catLabel , subcatLabel , resultLabel , helpText;
	public EditText numberInput;

	// input number (initially from intent)
	public double inputNumber;

	// 0 = category, 1 = subcategory, 2 = results
	public int state;
	// Index into CATEGORIES, set by showSubcategories and read by convertTo, the unit label and
	// the dialog, so it must be valid before any of them runs.
	public int selectedCategory;
	// ResultClass list rebuilt by every convertTo call; the results click handler indexes it by
	// row position.
	public ArrayList results;
	// ConvertedItem list sorted by convertTo before its entries are copied into results.
	public ArrayList convertedItems;
	// Source unit index within the selected category, set on a unit tap and reused by the text
	// watcher and the dialog.
	public int selectedQuantityIndex;
	// Result last tapped; the dialog reads it each time it is shown.
	public ResultClass selectedResult;
	// Text size in sp; onCreate overwrites it from preferences before any adapter inflates rows.
	public int listFontSize = 16;
	
	// Passed to DisplayNumberHelper before every format; a parsable preference value replaces this
	// initial 8.
	public int precision = 8;

	// Created in onCreate; formatNumber and the initial field text depend on it.
	public DisplayNumberHelper numberHelper = null;
	
	// Sets state 0; the unit and result labels are hidden and subcatLabel made unclickable, so
	// moving on requires picking a category.
	public void showCategories ()
		{
		selectionList.setAdapter (categoriesAdapter);
		state = 0;
		helpText.setText (R.string.unitconverter_select_a_category);
		catLabel.setTextColor (Color.WHITE);
		catLabel.setBackgroundResource (R.drawable.unitconverter_item_selected);
		
		// "lock" subcategories and results:
		subcatLabel.setClickable (false);
		subcatLabel.setTextColor (Color.GRAY);
		subcatLabel.setBackgroundResource (R.drawable.v_gradient);
		subcatLabel.setVisibility (View.INVISIBLE);

		resultLabel.setTextColor (Color.GRAY);
		resultLabel.setBackgroundResource (R.drawable.v_gradient);
		resultLabel.setVisibility (View.INVISIBLE);

		selectionList.setVisibility (View.VISIBLE);
		resultsList.setVisibility (View.GONE);
		}
	
	// Needs the per-category adapters assigned in onCreate; an index outside CATEGORIES throws.
	// Sets state 1 and makes the unit label clickable while the results label stays hidden.
	public void showSubcategories (final int categoryIndex)
		{
		selectedCategory = categoryIndex;
		selectionList.setAdapter (CATEGORIES [categoryIndex].subcategoriesAdapter);
		state = 1;
		helpText.setText (R.string.unitconverter_select_the_starting_unit);
		catLabel.setTextColor (Color.WHITE);
		catLabel.setBackgroundResource (R.drawable.v_gradient);
		
		// unlock subcategories, lock results
		subcatLabel.setClickable (true);
		subcatLabel.setTextColor (Color.WHITE);
		subcatLabel.setBackgroundResource (R.drawable.unitconverter_item_selected);
		subcatLabel.setVisibility (View.VISIBLE);

		resultLabel.setTextColor (Color.GRAY);
		resultLabel.setBackgroundResource (R.drawable.v_gradient);
		resultLabel.setVisibility (View.INVISIBLE);

		selectionList.setVisibility (View.VISIBLE);
		resultsList.setVisibility (View.GONE);
		}
	
	// Rebuilds the results for the unit at quantityIndex of the selected category, leaving the
	// source out, so a category of n units gives n-1 results. Any exception, most often an empty
	// or unparsable number field, resets inputNumber to 0 and shows a prompt; the views switch to
	// state 2 either way.
	public void convertTo (final int quantityIndex)
		{
		state = 2;
		results = new ArrayList();
		
		final MyQuantity[] quantities = CATEGORIES [selectedCategory].quantities;
		try
			{
			// get number from input field
			inputNumber = Double.parseDouble (numberInput.getText().toString());
			
			final MyQuantity baseQuantity;

			final MyQuantity sourceQuantity = quantities [quantityIndex];

			// Converter-based categories go through quantities[0]; baseQuantity serves only as a
			// flag, since each ConvI pair already targets that first unit.
			if (sourceQuantity.converter != null)
				{
				// converter-based quantities are converted via the first quantity
				baseQuantity = quantities [0];
				}
			else
				{
				baseQuantity = null;
				}

			convertedItems = new ArrayList();

			// convert all
			for (int i = 0; i < quantities.length; i++)
				{
				final MyQuantity q = quantities [i];
				
				// Identity test against the array element, so the source is never listed as its
				// own result.
				if (sourceQuantity == q)
					{
					// skip selected source quantity
					continue;
					}
				
				ConvertedItem item = new ConvertedItem();
				
				// This path calls converter on every target, so every unit in such a category
				// needs one, as in the mileage category.
				if (baseQuantity != null)
					{
					// convert via base quantity
					item.value = q.converter.fromBase (sourceQuantity.converter.toBase (inputNumber));
					}
				else
					{
					final Unit sourceUnit = sourceQuantity.unit;
					// 1) if both source and target units are set, we can convert directly
					// 2) elsewhere: convert via the base unit reference

					if (sourceUnit != null && q.unit != null)
						{
						// Scales the input into the source's JScience unit, converts it, then
						// divides by the target factor. 1 fathom to feet: 1 × 1.8288 m converts to
						// 6 ft, divided by 1 gives 6. 0 °C to the Kelvin entry with factor
						// 0.55555555556: 273.15 / 0.55555555556 ≈ 491.67.
						item.value = sourceUnit.getConverterTo (q.unit).convert (inputNumber * sourceQuantity.factor) / q.factor;
						}
					else
						{
						// get the real base unit
						Unit realBase = q.baseUnitRef;
						if (realBase == null)
							{
							realBase = sourceQuantity.baseUnitRef;
							}

						double convValue;

						// Reference-based source: divide by its factor to reach the reference
						// unit, e.g. 500 with factor 1e4 gives 0.05 m².
						if (sourceQuantity.baseUnitRef != null)
							{
							convValue = inputNumber / sourceQuantity.factor;
							}
						else
							{
							// Plain source: JScience converts it straight into the reference unit,
							// e.g. 1 hectare gives 10000 m².
							convValue = sourceUnit.getConverterTo (realBase).convert (inputNumber);
							}

						if (q.baseUnitRef != null)
							{
							// Reference-based target: multiply by its factor, e.g. 10000 m² ×
							// 10.76391042 ≈ 107639.
							item.value = convValue * q.factor;
							}
						else
							{
							// just convert for the real base unit and be done
							item.value = realBase.getConverterTo (q.unit).convert (convValue);
							}
						}
					}
				
				
				item.quantity = q;
				
				// Measures distance from 1 in either direction: 250 and 0.004 both give 250. A
				// value of 0 gives 1/0 = Infinity and sorts last.
				if (Math.abs (item.value) >= 1)
					item.magnitude = Math.abs (item.value);
				else
					item.magnitude = 1 / Math.abs (item.value);
				
				convertedItems.add (item);
				}
			
			/* sort by magnitude */
			Collections.sort (convertedItems ,
			new Comparator()
				{
				// Sorts by ascending magnitude so values nearest 1 come first; equal magnitudes
				// such as 0.5 and 2 fall back to the value, so 0.5 comes before 2.
				@Override
				public int compare (final Object object1 , final Object object2)
					{
					final ConvertedItem item1 = (ConvertedItem)object1;
					final ConvertedItem item2 = (ConvertedItem)object2;

					final boolean firstIsLower = item1.magnitude < item2.magnitude;

					int comp = 0;

					if (item1.magnitude == item2.magnitude)
						{
						// check with value
						if (item1.value > item2.value)
							{
							comp = 1;
							}
						else if (item1.value < item2.value)
							{
							comp = -1;
							}
						}
					else
						{
						if (firstIsLower)
							comp = -1;
						else
							comp = 1;
						}

					return comp;
					}
				} );
			
			// convert to display array
			for (Iterator it = convertedItems.iterator(); it.hasNext(); )
				{
				// Copies the sorted order into results, which the adapter shows as is.
				ConvertedItem ci = (ConvertedItem) it.next();
				results.add (new ResultClass (ci.quantity, ci.value));
				}
			
			// information text in top line
			String inputText = getQuantityLabel(quantities [quantityIndex]) + ": ";
			inputText += formatNumber (inputNumber);
			helpText.setText (Html.fromHtml (inputText));
			}
		catch (final Exception e)
			{
			// results is filled only after the sort, so it stays empty when the failure happens
			// earlier.
			inputNumber = 0;
			helpText.setText (R.string.unitconverter_please_insert_a_number);
			}
		
		// A new adapter is set on every call, even after a failure, so the list always shows the
		// current results.
		ResultsAdapter adapter = new ResultsAdapter (this , results);
		resultsList.setAdapter (adapter);
		selectionList.setVisibility (View.GONE);
		resultsList.setVisibility (View.VISIBLE);
		catLabel.setTextColor (Color.WHITE);
		catLabel.setBackgroundResource (R.drawable.v_gradient);
		subcatLabel.setTextColor (Color.WHITE);
		subcatLabel.setBackgroundResource (R.drawable.v_gradient);
		subcatLabel.setVisibility (View.VISIBLE);
		resultLabel.setTextColor (Color.WHITE);
		resultLabel.setBackgroundResource (R.drawable.unitconverter_item_selected);
		resultLabel.setVisibility (View.VISIBLE);
		}
	
	// Sets the precision on every call so preference changes apply, then appends a nonzero
	// exponent as HTML: resultText "1.5" with exponent 12 becomes "1.5
	// x10<small><sup>12</sup></small>". Callers must render the result with Html.fromHtml.
	public String formatNumber (final Double value)
		{

		numberHelper.setPrecision(precision);
		numberHelper.setNumber (value);

		String s = numberHelper.resultText;

		final int ex = numberHelper.exponent;
		if (ex != 0)
			{
			s += " x10<small><sup>" + Integer.toString (ex) + "</sup></small>";
			}

		return s;
		}

	// Returns the capitalized name plus the short label in bold colored HTML, or only the name.
	// For a name entry conv_len_km it looks up conv_len_km_short; a missing resource gives
	// identifier 0, getString throws, and the catch leaves shortLabel null.
	public String getQuantityLabel(MyQuantity q)
		{
		if (q.shortLabel == null)
			{
			try
				{
				String resName = getResources().getResourceEntryName (q.nameResId);

				int labelId = getResources().getIdentifier (resName + "_short" , "string" , getPackageName());

				q.shortLabel = getString (labelId);
				}
			catch (Exception e)
				{
				// no short label available
				}
			}

		if (q.shortLabel != null)
			{
			String s = q.shortLabel;

			// Only the first caret is examined and only the one character after it is raised, so
			// "m^2" becomes "m<sup><small>2</small></sup>"; replace then rewrites every "^2". A
			// caret as the last character makes substring throw, which nothing here catches.
			int caretIndex = s.indexOf ("^");

			if (caretIndex >= 0)
				{
				String subString = s.substring (caretIndex + 1 , caretIndex + 2);
				s = s.replace ("^" + subString , "<sup><small>" + subString + "</small></sup>");
				}

			return q.getName (this) + ", <font color='#8080ff'><b>" + s + "</b></font>";
			}
		else
			{
			return q.getName (this);
			}
		}
	
	@Override
	public void onConfigurationChanged (final Configuration newConfig)
		{
		super.onConfigurationChanged (newConfig);
		}
	
	// Only id 1 is built; a build failure is logged and null returned. The managed showDialog
	// mechanism reuses the dialog per id, which is why its text is filled in its show listener.
	@Override
	public Dialog onCreateDialog (final int id)
		{
		switch (id)
			{
			case 1:
				try
					{
					return new ShowResultDialog().buildDialog();
					}
				catch (final Exception e)
					{
					Log.errorWithException (logTag , "error: " , e);
					}
			break;
			
			default:
				Log.error (logTag , "onCreateDialog: unknown id: " + id);
			}
		
		return null;
		}
	
	@Override
	public int getDefaultIcon ()
		{
		return R.drawable.unitconverter;
		}
	
	// Adapters and preferences are prepared before setContentView, views are looked up before
	// showCategories touches them, and the field gets its initial text before the watcher is
	// attached, so that text does not start a conversion.
	@Override
	public void onCreate (final Bundle icicle)
		{
		super.onCreate (icicle);
		
		prefsResId = R.xml.prefs_unitconverter;
		menuResId = R.menu.base_menu;

			/* start extras */
		final Intent intent = getIntent();
		
		// A "number" extra pre-fills the field; NaN marks its absence and leaves the field empty.
		if (intent.hasExtra ("number"))
			inputNumber = intent.getDoubleExtra ("number" , 0);
		else
			inputNumber = Double.NaN;
		
		/* end extras */

		// assign subcategory adapters
		for (final MyCategory category : CATEGORIES)
			{
			// Replaces any adapters from an earlier instance with ones bound to this activity.
			category.subcategoriesAdapter = new SubcategoriesAdapter (this , category.quantities);
			}

		numberHelper = new DisplayNumberHelper();

		// With readAgain true, the defaults are applied even if they were applied before.
		PreferenceManager.setDefaultValues (this , R.xml.prefs_unitconverter , true);

		// Loads precision and listFontSize now, before any adapter inflates rows.
		onSharedPreferenceChanged (preferences , null);

		final ArrayList items = new ArrayList();

		for (final MyCategory category : CATEGORIES)
			{
			final String name = getString (category.nameResId);
			// Same capitalization as getName but without its catch, so an empty category name
			// would throw here.
			items.add (Character.toUpperCase (name.charAt (0)) + name.substring (1));
			}

		categoriesAdapter = new CategoriesAdapter (this , items);

		/* content view */
		setContentView (R.layout.unitconverter);

		selectionList = (ListView)findViewById (R.id.selectionListView);
		resultsList = (ListView)findViewById (R.id.resultsListView);
		numberInput = (EditText)findViewById (R.id.numberEditText);
		catLabel = (TextView)findViewById (R.id.catLabel);

		subcatLabel = (TextView)findViewById (R.id.subcatLabel);
		resultLabel = (TextView)findViewById (R.id.resultLabel);
		helpText = (TextView)findViewById (R.id.helpTextView);
		
		resultsList.setVisibility (View.GONE);
		numberInput.setImeOptions (EditorInfo.IME_ACTION_DONE);
		
		if (!Double.isNaN (inputNumber))
			{
			// Up to 15 fraction digits and no grouping, using the helper's symbols: 2.5 gives
			// "2.5", 3.0 gives "3".
			final NumberFormat nf = new DecimalFormat ("#.###############",
					numberHelper.symbols);
			numberInput.setText (nf.format (inputNumber));
			}
		else
			numberInput.setText ("");
		
		// number editor => as you type
		numberInput.addTextChangedListener
		(
		new TextWatcher()
			{
			@Override
			public void afterTextChanged (final Editable s)
				{
				// Reconverts only while results are shown; in states 0 and 1 typing just edits the
				// field.
				if (state == 2)
					convertTo (selectedQuantityIndex);
				}

			@Override
			public void beforeTextChanged
				(
				final CharSequence s ,
				final int start ,
				final int count ,
				final int after
				)
				{
				}

			@Override
			public void onTextChanged
				(
				final CharSequence s ,
				final int start ,
				final int before ,
				final int count
				)
				{
				}
			} );
		
		selectionList.setOnItemClickListener
		(
		new AdapterView.OnItemClickListener()
			{
			@Override
			public void onItemClick
				(
				final AdapterView<?> adapterView ,
				final View view ,
				final int position ,
				final long id
				)
				{
				// In state 0 the position picks a category; otherwise it picks the source unit and
				// remembers it for later reconversion.
				if (state == 0)
					{
					showSubcategories (position);
					}
				else
					{
					selectedQuantityIndex = position;
					convertTo (position);
					}
				}
			}
		);
		
		resultsList.setOnItemClickListener
		(
		new AdapterView.OnItemClickListener()
			{
			@Override
			public void onItemClick
			    (
				AdapterView<?> adapterView ,
				final View view ,
				final int position ,
				final long id
			    )
				{
				// results is in display order, so the row position indexes it directly.
				selectedResult = (ResultClass)results.get (position);
				showDialog (1);
				}
			}
		);
		
		/* What should show? */
		showCategories();
		
		catLabel.setOnClickListener
		(
		new View.OnClickListener()
			{
			@Override
			public void onClick (final View v)
				{
				showCategories();
				}
			}
		);
		
		subcatLabel.setOnClickListener
		(
		new View.OnClickListener()
			{
			@Override
			public void onClick (final View v)
				{
				// Reopens the unit list of the category picked last.
				showSubcategories (selectedCategory);
				}
			}
		);
		
		final ImageButton settingsButton = findViewById (R.id.SettingsButton);
		settingsButton.setOnClickListener
		(
		new View.OnClickListener()
			{
			@Override
			public void onClick (final View v)
				{
				invokePreferencesActivity();
				}
			}
		);
		}
	
	// dialog showing a single conversion result
	public class ShowResultDialog
		{
		@SuppressWarnings ("FieldCanBeLocal")
		public View contentView = null;
		
		public AlertDialog dialog = null;
		
		@SuppressWarnings ("FieldCanBeLocal")
		public TextView fromValView , fromTypeView , toValView , toTypeView;
		
		/**
		 * Inflates the result layout and adds a copy button and an OK button that only closes. It
		 * leaves the text to the show listener because the same dialog object is shown again for
		 * later results.
		 */
		public Dialog buildDialog ()
			{
			final AlertDialog.Builder builder;
			builder = new AlertDialog.Builder (UnitConverterActivity.this);
			
			final LayoutInflater factory;

			factory = LayoutInflater.from (UnitConverterActivity.this);

			contentView = factory.inflate (R.layout.unitconverter_result , null);

			fromValView = contentView.findViewById (R.id.fromVal);
			fromTypeView = contentView.findViewById (R.id.fromType);
			toValView = contentView.findViewById (R.id.toVal);
			toTypeView = contentView.findViewById (R.id.toType);

			builder.setView (contentView);
			
			builder.setCancelable (true);
			
			builder.setNeutralButton
				(
				R.string.copy_to_clipboard ,
				new DialogInterface.OnClickListener()
					{
					@Override
					@SuppressWarnings ("deprecation")
					public void onClick (final DialogInterface dialog , final int whichButton)
						{


                        // the label and the number are HTML: the clipboard gets their plain text,
                        // with a "^" before a raised part ("x10^12", "ft^2")
                        String clipText = Html.fromHtml ((getQuantityLabel(selectedResult.quantity)  + ": " +
                                formatNumber (selectedResult.value)).replace ("<sup>" , "^")).toString();

						// ClipData and setPrimaryClip need Honeycomb; older devices use the
						// deprecated setText.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							//noinspection InlinedApi
							{
							final ClipData clip;

							clip = ClipData.newPlainText ("text" , clipText);

							final ClipboardManager cb;

							cb = (ClipboardManager)getSystemService (Context.CLIPBOARD_SERVICE);

							cb.setPrimaryClip (clip);
							}
						else
							{
							final ClipboardManager cb;

							cb = (ClipboardManager)getSystemService (Context.CLIPBOARD_SERVICE);

							cb.setText (clipText);
							}
						}
					}
				);
			
			builder.setPositiveButton
			     (
			     "OK" ,
			     new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick (final DialogInterface dialog , final int whichButton)
						{
						}
					}
			     );
			
			dialog = builder.create();
			
			dialog.setOnShowListener (new DialogInterface.OnShowListener()
				{
				@Override
				public void onShow (final DialogInterface dialog)
					{
					assert dialog != null;
					// Force-refresh to the views
					((AlertDialog)dialog)
							.getButton (DialogInterface.BUTTON_POSITIVE)
							.setText ("OK");
					((AlertDialog)dialog)
							.getButton (DialogInterface.BUTTON_NEUTRAL)
							.setText (R.string.copy_to_clipboard);

					// The input side comes from the remembered category and unit index, so both
					// must still match the unit the results were computed from.
					final String inputLabel =  getQuantityLabel(
                        CATEGORIES [selectedCategory].quantities [selectedQuantityIndex]);

					String inputValue = "";
					inputValue += formatNumber (inputNumber) +   " ";
					inputValue += inputLabel + " = ";

					String labelOut = getQuantityLabel(selectedResult.quantity);

					String outValue = "";

					outValue += "<b>" + formatNumber (selectedResult.value) + "</b> ";
					outValue += labelOut;

					final boolean isBase = selectedResult.quantity.baseUnitRef != null &&
							selectedResult.quantity.baseUnitRef.equals (selectedResult.quantity.unit);

					if (isBase)
						{
						outValue +=  " (<b>base</b>)";
						}

					// Both views render HTML because labels and numbers carry markup.
					fromValView.setText (Html.fromHtml (inputValue));
					toValView.setText (Html.fromHtml (outValue));
					}
				}
			);
			
			return dialog;
			}
		}
	
	// Menu id 1234 is consumed with no action; every other item goes to the base class.
	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
		{
		switch (item.getItemId())
			{
			case 1234:
				return true;
			
			default:
				break;
			}
		
		return super.onOptionsItemSelected (item);
		}
	
	@Override
	public void onPause ()
		{
		super.onPause();
		}
	
	@Override
	public boolean onPrepareOptionsMenu (final Menu menu)
		{
		super.onPrepareOptionsMenu (menu);
		return true;
		}
	
	@Override
	public void onResume ()
		{
		super.onResume();
		// Every resume, including a return from the settings screen, resets the screen to the
		// category list.
		showCategories();
		}
	
	// Ignores both arguments and rereads the two settings from the preferences field. An
	// unparsable value is logged and the previous value kept, so the field defaults of 8 and 16
	// remain until a valid value is read.
	@Override
	public void onSharedPreferenceChanged
		(
		final SharedPreferences sharedPreferences ,
		final String key
		)
		{
		String value = preferences.getString ("unitconverter_result_precision" , "10");
		
		try
			{
			precision = Integer.parseInt (value);
			}
		catch (final Exception ignored)
			{
			Log.error (logTag , "wrong precision: " + value);
			}
		
		value = preferences.getString
				(
				getString (R.string.pref_unitconverter_list_fontsize) ,
				"16"
				);
		
		try
			{
			listFontSize = Integer.parseInt (value);
			}
		catch (final Exception ignored)
			{
			Log.error (logTag , "wrong fontsize: " + value);
			}
		}
	
	@Override
	public void onStart ()
		{
		super.onStart();
		
		
		// A boolean setting, read on every start, decides whether the number field or the list
		// gets focus.
		if (swissPrefs.getBooleanById (R.string.pref_unitconverter_openvkeyboard))
			numberInput.requestFocus();
		else
			selectionList.requestFocus();
		}
	
	@Override
	public void onStop ()
		{
		super.onStop();
		}

	// Callback pair for units converted by code rather than by a factor: toBase maps a value of
	// this unit into the first unit of its category and fromBase maps back, and convertTo chains
	// the source's toBase with each target's fromBase.
	public static interface ConvI
		{
		double toBase (final double value);

		double fromBase (final double value);
		}
	}
