/*
 * Translates column names into zero-based column positions for the app's SQLite tables, one static
 * method per table, plus a helper that rounds to two decimals. Each lookup is an exact,
 * case-sensitive string switch that returns -1 for a name it does not know. Callers pass the
 * result to Cursor.getString, so each position must match where that column sits in a SELECT *
 * row. Adding or reordering a column in a table means renumbering every following case here.
 */
package com.brisara.forlog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AttributiTabelle {

	//restituisce il valore associato al campo della table UTENTI
	public static int utenti(String campo){
		// Default kept for any name with no case, such as a misspelled column.
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "company_id":
				key_campo = 1;
				break;
			case "username":
				key_campo = 2;
				break;
			case "password":
				key_campo = 3;
				break;
			case "name":
				key_campo = 4;
				break;
			case "email":
				key_campo = 5;
				break;
			case "phone":
				key_campo = 6;
				break;
			case "note":
				key_campo = 7;
				break;
			case "role":
				key_campo = 8;
				break;
			case "reorders_documents":
				key_campo = 9;
				break;
			case "geolocation":
				key_campo = 10;
				break;
			case "banned":
				key_campo = 11;
				break;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table STATI_DOCUMENTI
	public static int stati(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "company_id":
				key_campo = 1;
				break;
			case "document":
				key_campo = 2;
				break;
			case "type_of_operation":
				key_campo = 3;
				break;
			case "description":
				key_campo = 4;
				break;
			case "sorting":
				key_campo = 5;
				break;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table RESO
	public static int reso(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "company_id":
				key_campo = 1;
				break;
			case "user_id":
				key_campo = 2;
				break;
			case "barcode":
				key_campo = 3;
				break;
			case "order_reference":
				key_campo = 4;
				break;
			case "date_hour":
				key_campo = 5;
				break;
			case "is_new":
				key_campo = 6;
				break;
		}


		return key_campo;
	}

	//restituisce il valore associato al campo della table MESSAGGI
	public static int messaggi(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "sender_user_id":
				key_campo = 1;
				break;
			case "sender_company_id":
				key_campo = 2;
				break;
			case "recipient_user_id":
				key_campo = 3;
				break;
			case "recipient_company_id":
				key_campo = 4;
				break;
			case "date":
				key_campo = 5;
				break;
			case "text":
				key_campo = 6;
				break;
			case "is_new":
				key_campo = 7;
				break;
			case "milliseconds":
				key_campo = 8;
				break;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table COMPANY
	public static int company(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "name":
				key_campo = 1;
				break;
			case "operative_email":
				key_campo = 2;
				break;
			case "maintenance_email":
				key_campo = 3;
				break;
			case "user_code":
				key_campo = 4;
				break;
			case "logo":
				key_campo = 5;
				break;
			case "users_limit":
				key_campo = 6;
				break;
			case "fdt":
				key_campo = 7;
				break;
			case "ttd":
				key_campo = 8;
				break;
			case "description_UM_doc":
				key_campo = 9;
				break;
			case "note_doc":
				key_campo = 10;
				break;
			case "banned":
				key_campo = 11;
				break;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table DOCUMENT_STATES
	public static int documentStates(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "company_id":
				key_campo = 1;
				break;
			case "user_id":
				key_campo = 2;
				break;
			case "border_id":
				key_campo = 3;
				break;
			case "document_id":
				key_campo = 4;
				break;
			case "state_id":
				key_campo = 5;
				break;
			case "note":
				key_campo = 6;
				break;
			case "date_hour":
				key_campo = 7;
				break;
			case "name":
				key_campo = 8;
				break;
			case "td":
				key_campo = 9;
				break;
			case "latitude":
				key_campo = 10;
				break;
			case "longitude":
				key_campo = 11;
				break;
			case "source":
				key_campo = 12;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table DOCUMENT_ATTACHEMENTS
	public static int documentAttachements(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "company_id":
				key_campo = 1;
				break;
			case "user_id":
				key_campo = 2;
				break;
			case "border_id":
				key_campo = 3;
				break;
			case "document_id":
				key_campo = 4;
				break;
			case "attached":
				key_campo = 5;
				break;
			case "document_state_id":
				key_campo = 6;
				break;
		}

		return key_campo;
	}

	//restituisce il valore associato al campo della table DOCUMENTI
	public static int documenti(String campo){
		int key_campo=-1;
		switch(campo) {
			case "id":
				key_campo = 0;
				break;
			case "type_of_document":
				key_campo = 1;
				break;
			case "company_id":
				key_campo = 2;
				break;
			case "user_id":
				key_campo = 3;
				break;
			case "border_id":
				key_campo = 4;
				break;
			case "reference":
				key_campo = 5;
				break;
			case "reference_sender":
				key_campo = 6;
				break;
			case "reference_courier":
				key_campo = 7;
				break;
			case "sender_name":
				key_campo = 8;
				break;
			case "sender_address":
				key_campo = 9;
				break;
			case "sender_postal_code":
				key_campo = 10;
				break;
			case "sender_locality":
				key_campo = 11;
				break;
			case "sender_province":
				key_campo = 12;
				break;
			case "sender_country":
				key_campo = 13;
				break;
			case "reciver_name":
				key_campo = 14;
				break;
			case "reciver_address":
				key_campo = 15;
				break;
			case "reciver_postal_code":
				key_campo = 16;
				break;
			case "reciver_locality":
				key_campo = 17;
				break;
			case "reciver_province":
				key_campo = 18;
				break;
			case "reciver_country":
				key_campo = 19;
				break;
			case "phone":
				key_campo = 20;
				break;
			case "opening_time":
				key_campo = 21;
				break;
			case "package":
				key_campo = 22;
				break;
			case "altra_UM":
				key_campo = 23;
				break;
			case "pallet":
				key_campo = 24;
				break;
			case "mark":
				key_campo = 25;
				break;
			case "mode_recessed_mark":
				key_campo = 26;
				break;
			case "note_recessed_mark":
				key_campo = 27;
				break;
			case "note_delivery_withdrawal":
				key_campo = 28;
				break;
			case "note":
				key_campo = 29;
				break;
			case "requested_delivery":
				key_campo = 30;
				break;
			case "name":
				key_campo = 31;
				break;
			case "position":
				key_campo = 32;
				break;
			case "isNew":
				key_campo = 33;
				break;
			case "allow_edit":
				key_campo = 34;
				break;
			case "esitato":
				key_campo = 35;
				break;
			case "grouping":
				key_campo = 36;
				break;
		}

		return key_campo;
	}

	/**
	 * Formats to at most two decimals and parses the text back, so 3.14159 gives "3.14" and then
	 * 3.14, while 2.5 gives "2.5" because "#" drops trailing zeros. Locale.ROOT forces a dot
	 * separator, which Double.valueOf needs to parse the text. A comma separator from another
	 * locale would make it throw NumberFormatException.
	 */
	public static double round(double value){
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));
		return Double.valueOf(df.format(value));
	}

}
