/*
 * Dialog that, on creation, fills its layout's two text views with the whole contents of two raw
 * text resources, read as UTF-8.
 */
package br.com.talvenix.sc300dconfig;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the about layout with the info and legal texts read from the raw resources.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.info_text)).setText(readRawText(R.raw.info));
		((TextView) findViewById(R.id.legal_text)).setText(readRawText(R.raw.legal));
	}

	/**
	 * The \A delimiter matches only at the start of input, so one next() call returns the entire
	 * resource; an empty resource or an IOException gives the empty string instead.
	 */
	private String readRawText(int id) {
		try (InputStream in = getContext().getResources().openRawResource(id);
			 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		} catch (IOException e) {
			return "";
		}
	}
}
