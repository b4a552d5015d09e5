/*
 * Holds an action's text and its preview image URLs, each in a default and a US variant, built
 * from a Parse object by fromParse. The preview getters choose the US or the default URL from
 * AppManager's locale flag on each call, so the same object answers differently if that flag
 * changes.
 */
package com.mellavia.shop.model;

import com.milero.mebooks.AppManager;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.Serializable;

public class ActionPreview implements Serializable {
	
	String action;
	String actionUS;
	String miniPreview;
	String miniPreviewUS;
	String preview;
	String previewUS;

	public ActionPreview(){}
	
	public static ActionPreview fromParse( ParseObject caster ) {

		final ActionPreview actionPreview = new ActionPreview();
		// f is reused in turn for each of the four file fields.
		ParseFile f;

		actionPreview.setAction( caster.getString("action") );
		actionPreview.setActionUS( caster.getString("actionUS") );

		
		// Each file field follows the same rule: it is skipped when absent, turned into its URL
		// when it is a ParseFile, and set to null when the stored value is another type and the
		// cast throws ClassCastException.
		if( caster.get("miniPreview") != null ){
			try {
				f = (ParseFile) caster.get("miniPreview");
				
				if( f != null )
					actionPreview.setMiniPreview( f.getUrl().toString() );
			} catch ( ClassCastException e ){
				actionPreview.setMiniPreview(null);
			}
		}
		
		if( caster.get("miniPreviewUS") != null ){
			try {
				f = (ParseFile) caster.get("miniPreviewUS");
				
				if( f != null )
					actionPreview.setMiniPreviewUS( f.getUrl().toString() );
			} catch ( ClassCastException e ){
				actionPreview.setMiniPreviewUS(null);
			}
		}
		
		if( caster.get("preview") != null ){
			try {
				f = (ParseFile) caster.get("preview");
				if (f!=null) actionPreview.setPreview( f.getUrl().toString() );
			} catch( ClassCastException e ){
				actionPreview.setPreview(null);
			}
		}
		
		if( caster.get("previewUS") != null ){
			try {
				f = (ParseFile) caster.get("previewUS");
				
				if( f!= null )
					actionPreview.setPreviewUS( f.getUrl().toString() );
			} catch ( ClassCastException e){
				actionPreview.setPreviewUS(null);
			}
		}

		return actionPreview;
	}
	
	public void setAction( String action ){
		this.action = action;
	}
	
	public void setActionUS( String actionUS ){
		this.actionUS=actionUS;
	}
	
	public void setMiniPreview( String url ){
		this.miniPreview=url;
	}
	
	public void setMiniPreviewUS( String url ){
		this.miniPreviewUS=url;
	}
	
	public void setPreview( String url ){
		this.preview=url;
	}
	
	public void setPreviewUS( String url ){
		this.previewUS=url;
	}
	
	/**
	 * Returns previewUS when the US locale flag is set and preview otherwise; either can be null
	 * if its field was missing or not a file.
	 */
	public String getPreview(){
		return (AppManager.getInstance().isUsLocale() ? previewUS : preview );
	}
	
	public String getMiniPreview(){
		return (AppManager.getInstance().isUsLocale() ? miniPreviewUS : miniPreview );
	}
	
	
}
