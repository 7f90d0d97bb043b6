/*
 * Walks a view tree, detaching each background drawable from its view and emptying each ViewGroup,
 * then logs memory figures. The recursive and iterative walkers run on the calling thread.
 * LiberarMemoriaAT, launched by start, walks the tree in doInBackground and publishes groups so
 * that removeAllViews runs on the main thread in onProgressUpdate. Each walker reads a group's
 * children before emptying it, because removeAllViews detaches them.
 */
package com.valtavo.fmcore.plantillas;

import android.os.AsyncTask;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;

import com.valtavo.utils.Functions;

import java.util.ArrayList;

/** 
 * @class LiberarMemoria
 * @file LiberarMemoria.java
 * @brief Clase para liberar memoria en la RAM
 * @details
 */
public class LiberarMemoria
{
	/** TAG para los logs */
	public static String TAG = "MEMORY"; 
	
	/**
	 * @brief Método que se encarga de forma recursiva de liberar la memoria
	 * @param view Una vista
	 */
	public static void unbindDrawablesSingle(View view)
	{
	    if(view != null) 
	    {
	        if(view.getBackground() != null)
	        {
	        	// Clearing the callback detaches the drawable from this view, so it no longer
	        	// sends invalidation requests to it.
	        	view.getBackground().setCallback(null);
	        }
	        
	        if(view instanceof ViewGroup)
	        {
	            // Children are visited depth first before the group is emptied, so a deep
	            // hierarchy adds one stack frame per level.
	            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
	            {
	            	// PRECAUCIÓN: Recursividad
	            	unbindDrawablesSingle(((ViewGroup) view).getChildAt(i));
	                
	            }
	            
	            try
	            {
	            	((ViewGroup) view).removeAllViews();
	            }
	            catch(Exception e) {}
	        }
	    }
	}
	
	/**
	 * @brief Método que se encarga esta vez de forma iterativa de liberar la memoria
	 * @param v Una vista
	 */
	public static void unbindDrawablesIt(View v)
	{
		// The list works as a queue: the head at index 0 is handled and removed each pass, and its
		// children are appended, so the tree is visited breadth first. A null root leaves the list
		// empty and the method returns at once.
		ArrayList<View> lView = new ArrayList<View>();
	
		if(v != null)
	    {
			lView.add(v);
	    }
	    
	    while( !lView.isEmpty() )
	    {
	        if(lView.get(0) != null && lView.get(0).getBackground() != null)
	        {
	        	lView.get(0).getBackground().setCallback(null);
	        }
	        
	        if(lView.get(0) != null && lView.get(0) instanceof ViewGroup)
	        {
	            for(int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++)
	            {
	                lView.add( ((ViewGroup) lView.get(0)).getChildAt(i) );
	            }
	            
	            // Groups that are already empty are skipped, and a failure is printed while the
	            // walk goes on.
	            if( ( (ViewGroup) lView.get(0) ).getChildCount() > 0 )
	            {
	            	try
	    	        {
	            		((ViewGroup) lView.get(0)).removeAllViews();
	    	        }
	    	        catch(Exception e)
	    	        {
	    	        	e.printStackTrace();
	    	        }
	            }
	        }
	        
	        lView.remove(0);
	    }
	}
	
	/**
	 * @brief Clase para liberar la memoria de manera asíncrona
	 */
	public static class LiberarMemoriaAT extends AsyncTask<View, View, Void>
	{
		@Override
		protected Void doInBackground(View... params)
		{	
			// execute() with no arguments gives an empty array. start(null) gives one null
			// element, which leaves the queue empty; in both cases no work is done.
			if( params.length != 0 )
			{
				View v = params[0];
				
				ArrayList<View> lView = new ArrayList<View>();
			
				if(v != null)
			    {
					lView.add(v);
			    }
			    
			    while( !lView.isEmpty() )
			    {
			        if(lView.get(0) != null && lView.get(0).getBackground() != null)
			        {
			        	lView.get(0).getBackground().setCallback(null);
			        }
			        
			        if(lView.get(0) != null && lView.get(0) instanceof ViewGroup)
			        {
			            for(int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++)
			            {
			                lView.add( ((ViewGroup) lView.get(0)).getChildAt(i) );
			            }
			            
			            // Only groups with zero children reach publishProgress here, which queues
			            // them for onProgressUpdate.
			            if( ( (ViewGroup) lView.get(0) ).getChildCount() == 0 )
			            {
			            	try
			    	        {
			            		// La eliminación de las vistas se hace en el hilo principal
			            		publishProgress( lView.get(0) );
			    	        }
			    	        catch(Exception e)
			    	        {
			    	        	e.printStackTrace();
			    	        }
			            }
			        }
			        
			        lView.remove(0);
			    }
			}
					
			return null;
		}

		/**
		 * Runs on the main thread for each published view. The cast holds because only ViewGroups
		 * are published.
		 */
		@Override
		protected void onProgressUpdate(View... values)
		{
			try
	        {
				( (ViewGroup) values[0] ).removeAllViews();
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// System.gc is only a request, so the figures logged after it may not reflect the
			// released views.
			System.gc();
			
			// Logs
			Functions.myLog(TAG, "---");
			Functions.myLog(TAG, "DESPU\u00c9S DE LIBERAR MEMORIA");
			Functions.myLog(TAG, "Memoria disponible: " + Runtime.getRuntime().totalMemory() );
			Functions.myLog(TAG, "Memoria libre despu\u00e9s de liberar: " + Runtime.getRuntime().freeMemory() );
			Functions.myLog(TAG, "Native Heap Size: " + Debug.getNativeHeapSize() );
			Functions.myLog(TAG, "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize() );
			Functions.myLog(TAG, "Native Heap Free Size: " + Debug.getNativeHeapFreeSize() );
			Functions.myLog(TAG, "---");
		}
		
		@Override
		protected void onPreExecute()
		{
			Functions.myLog(TAG, "Vamos a liberar memoria");
		}
	}
	
	/**
	 * Returns at once; the walk runs on the AsyncTask thread.
	 */
	public static void start(View v)
	{
		new LiberarMemoriaAT().execute(v);
	}
	
	/**
	 * Logs the same figures as onPostExecute without requesting a collection first.
	 */
	public static void showMemInfo()
	{
		Functions.myLog(TAG, "---");
		Functions.myLog(TAG, "DESPU\u00c9S DE LIBERAR MEMORIA");
		Functions.myLog(TAG, "Memoria disponible: " + Runtime.getRuntime().totalMemory() );
		Functions.myLog(TAG, "Memoria libre despu\u00e9s de liberar: " + Runtime.getRuntime().freeMemory() );
		Functions.myLog(TAG, "Native Heap Size: " + Debug.getNativeHeapSize() );
		Functions.myLog(TAG, "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize() );
		Functions.myLog(TAG, "Native Heap Free Size: " + Debug.getNativeHeapFreeSize() );
		Functions.myLog(TAG, "---");
	}
}
