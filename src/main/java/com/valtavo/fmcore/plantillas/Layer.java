package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.fmcore.EscudosFrg;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.TiendaComprarFrg;

/** 
 * @class Layer
 * @file Layer.java
 * @brief Clase que muestra cuadros de diálogo
 * @details
 */
public class Layer
{
	/**
	 * @brief Método que "convierte" un layout xml a una View
	 * @param cxt Contexto en el que se utiliza el layout
	 * @param resource ID del recurso que se quiere "convertir"
	 * @param root Grupo de vistas al que pertenecerá el layout
	 * @param attatch Este atributo hay que darle el valor 'false'
	 * @return La vista "convertida" de un xml o =="null"== en caso de error
	 */
	public static View inflar(Context cxt, int resource, ViewGroup root, boolean attatch)
	{
		LayoutInflater inflate = LayoutInflater.from(cxt);
		
		View v = null;
		
		try
		{
			// With a null root the view is returned without a parent, and no parent layout params
			// are applied to it.
			v = inflate.inflate(resource, root, attatch);
		}
		catch(InflateException ie)
		{
			// On failure the exception is printed, a collection is requested and null is returned,
			// so every caller must check for null before using the view.
			System.gc();
			ie.printStackTrace();
		}
		
		return v;
	}
	
	/**
	 * @brief Método que devuelve un cuadro de diálogo informando de que no hay suficientes escudos
	 * @param cxt Contexto en el que se utiliza el layout
	 * @param miInterfaz Interfaz para cerrar el cuadro de diálogo y cambiar de fragment
	 * @return La vista del cuadro de diálogo o ==null== en caso de error
	 */
	public static View getViewNoEscudos(Context cxt, final CommonFragment.MiInterfaz miInterfaz)
	{
		// Vista visualizada
		final View v = Layer.inflar(cxt, R.layout.inc_dlg_alerta_general, null, false);
		
		// Nothing is wired when inflation failed; null is passed back as is.
		if( v != null )
		{	
			// Icono
			( (ImageView) v.findViewById(R.id.inc_dlg_alerta_general_iv_icono) ).setImageResource(R.drawable.alert_shield);
				
			// Botón de cerrar
			( (ImageView) v.findViewById(R.id.plusx_bot_close) ).setVisibility(View.VISIBLE);
			( (ImageView) v.findViewById(R.id.plusx_bot_close) ).setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Closing only removes the layer, with no navigation.
					miInterfaz.removeLastLayer();
				}
			});
			
			// Botón Aceptar
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar) ).setText( Lang.get("escudos", "compra_mas") );
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar) ).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The dialog is removed first, then EscudosFrg is opened through the same
					// interface.
					miInterfaz.removeLastLayer();
					miInterfaz.cambiarDeFragment(new EscudosFrg());
				}
			});
			
			// Mensaje
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje) ).setText( Lang.get("directiva", "msg_ko_escudos") );
		}
		
		return v;
	}
	
	/**
	 * @brief Método que devuelve un cuadro de diálogo informando de que no hay dinero suficiente
	 * @param cxt Contexto en el que se utiliza el layout
	 * @param miInterfaz Interfaz para cerrar el cuadro de diálogo y cambiar de fragment
	 * @return La vista del cuadro de diálogo o =="null"== en caso de error
	 */
	public static View getViewNoDinero(Context cxt, final CommonFragment.MiInterfaz miInterfaz)
	{
		// Vista visualizada
		final View v = inflar(cxt, R.layout.inc_dlg_alerta_general, null, false);
		
		if( v != null )
		{
			// Icono
			( (ImageView) v.findViewById(R.id.inc_dlg_alerta_general_iv_icono) ).setImageResource(R.drawable.alert_budget);
				
			// Botón de cerrar
			( (ImageView) v.findViewById(R.id.plusx_bot_close) ).setVisibility(View.VISIBLE);
			( (ImageView) v.findViewById(R.id.plusx_bot_close) ).setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					miInterfaz.removeLastLayer();
				}
			});
			
			// Botón Aceptar
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar) ).setText( Lang.get("comun", "aumentar_presupuesto") );
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_aceptar) ).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Same order as in getViewNoEscudos: remove this layer, then open
					// TiendaComprarFrg.
					miInterfaz.removeLastLayer();
					miInterfaz.cambiarDeFragment(new TiendaComprarFrg());
				}
			});
			
			// Mensaje
			( (TextView) v.findViewById(R.id.inc_dlg_alerta_general_tv_mensaje) ).setText( Lang.get("directiva", "msg_ko_dinero") );
		}
		
		return v;
	}
	
	/**
	 * @brief Método que devuelve un cuadro de diálogo para cambiar el contenido del TextView pasado por parámetro
	 * @param cxt Contexto en el que se utiliza el layout
	 * @param miInterfaz Interfaz para cerrar el cuadro de diálogo
	 * @param tv TextView donde se filtrará la información introducida por el usuario (nombre del equipo, descripción del equipo, etc.)
	 * @param it Tipo de información que se introducirá (InputType)
	 * @return La vista del cuadro de diálogo o =="null"== en caso de error
	 */
	public static View getViewEditText(final Context cxt, final CommonFragment.MiInterfaz miInterfaz, final TextView tv, int it)
	{
		// Vista visualizada
		final View v = Layer.inflar(cxt, R.layout.inc_dlg_caja_texto, null, false);
		
		if( v != null )
		{	
			// Aparición del teclado al mostrarse el diálogo
			( (EditText) v.findViewById(R.id.inc_dlg_caja_texto_et) ).post(new Runnable()
			{
				// Posted so it runs after the view is attached. Before that,
				// getApplicationWindowToken returns null and the keyboard cannot be shown.
				public void run()
				{
					InputMethodManager inputMethodManager = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is
					// why both buttons hide it.
					inputMethodManager.toggleSoftInputFromWindow( ( (EditText) v.findViewById(R.id.inc_dlg_caja_texto_et) ).getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0 );
					( (EditText) v.findViewById(R.id.inc_dlg_caja_texto_et) ).requestFocus();
				}
			});
			
			// Botón de cerrar
			( (ImageView) v.findViewById(R.id.plusx_bot_close) ).setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Ocultación del teclado
					InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hidden before removeLastLayer while v is still attached; once detached,
					// getWindowToken returns null.
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					
					// Cierre del cuadro de diálogo
					miInterfaz.removeLastLayer();
				}
			});
			
			// Botón Aceptar
			( (EditText) v.findViewById(R.id.inc_dlg_caja_texto_et) ).setInputType(it);
			( (TextView) v.findViewById(R.id.inc_dlg_caja_texto_tv_aceptar) ).setOnClickListener(new View.OnClickListener()
			{
				// Only Aceptar copies the text into tv, and closing discards it. The text is
				// copied as typed, with no trimming or length check.
				public void onClick(View view)
				{
					// Filtrado de la información
					tv.setText( ( (EditText) v.findViewById(R.id.inc_dlg_caja_texto_et) ).getEditableText().toString() );
					
					// Ocultación del teclado
					InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					
					// Cierre del cuadro de diálogo
					miInterfaz.removeLastLayer();
				}
			});	
		}
		
		return v;
	}
}
