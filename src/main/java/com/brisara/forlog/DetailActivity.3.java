package com.brisara.forlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import org.json.JSONArray;

	/**
	 * Screen for one document and bordero. A picture returned with request 1 or 1888 becomes an
	 * attachment and records the state chosen in the MYFILE preferences. With a network connected
	 * this goes through controlloStati and ConfermaEsitazione; without one, rows go into the local
	 * documents_states and documents_attachments tables.
	 */
	public class DetailActivity extends AppCompatActivity {

		SQLiteDatabase db;

		String type_of_document;

		MarshMallowPermission marshMallowPermission;

		String data_db;
		String gestita;
		String gestita2;
		String id_gestita;
		String motivazione_gestita;
		String note_esito;
		String id_documento;
		String id_bordero;
		String id_azienda;
		String richiestaEsitazione;

		/**
		 * allegati holds the bitmaps in arrival order, and allegati_stringhe holds their JPEG
		 * Base64 text. Because whole-list passes append to the strings, the two lists are not
		 * index-aligned.
		 */
		ArrayList<Bitmap> allegati = new ArrayList<Bitmap>();
		ArrayList<String> allegati_stringhe = new ArrayList<String>();

		private String mCurrentPhotoPath;

		JSONArray json_allegati;

		String source, latitudine, longitudine; int id_utente; String ora_fine; int secondi; boolean haveConnectedMobile, haveConnectedWifi; String nome_selezionato; GPSTracker gpsTracker;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			int i;
			if(requestCode ==1 && resultCode == RESULT_OK) {
				byte[] byteArray = data.getByteArrayExtra("result");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inPurgeable only has an effect before Lollipop; later platform versions ignore
				// it.
				options.inPurgeable = true;
				Bitmap picture = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
				allegati.add(picture);

				// Every bitmap in allegati is encoded again and appended, so allegati_stringhe
				// grows by allegati.size() on each result. After a second picture it holds 1 + 2 =
				// 3 strings, and its last entry is always the newest picture.
				for (i = 0; i < allegati.size(); i++) {
					Bitmap bitmap = allegati.get(i);
					String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
					allegati_stringhe.add(temp);
				}
				json_allegati = new JSONArray(allegati_stringhe);

				ConnectivityManager connectivytManager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] netInfo=connectivytManager.getAllNetworkInfo();

				// Each flag takes the state of the last listed network of its type. If no network
				// of a type is listed, the flag keeps its value from earlier results.
				for(NetworkInfo ni:netInfo){
					if(ni.getTypeName().equalsIgnoreCase("WIFI"))
						if(ni.isConnected())
							haveConnectedWifi=true;
						else
							haveConnectedWifi=false;
					if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
						if(ni.isConnected())
							haveConnectedMobile=true;
						else
							haveConnectedMobile=false;
				}
				SharedPreferences id = getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
				id_gestita = id.getString("ID", "");
				gestita = id.getString("gestita", "");
				motivazione_gestita = id.getString("motivazione_gestita", "");

				// getString defaults to "", so an absent ID fails through isEmpty; "0" and a
				// single space also count as no state chosen. This failure shows message 7 for
				// request 1 and message 9 for request 1888.
				if(id_gestita!=null && !id_gestita.equals("0") && !id_gestita.equals(" ") && !id_gestita.isEmpty()) {
					// The chosen state must exist in the local states table. Otherwise message 8
					// or 10 is shown, and OK reopens this screen for the same document and
					// bordero.
					Cursor C_controlla_id = db.rawQuery("SELECT * FROM states WHERE id=?", sqlArgs(id_gestita));

					if (C_controlla_id.getCount() == 0) {
						AlertDialog.Builder builder;
						// The Material alert theme exists from API 21 on; older devices get the
						// default dialog theme.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
						} else {
							builder = new AlertDialog.Builder(DetailActivity.this);
						}

						builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 8").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
								dettagli.putExtra("id_documento", id_documento);
								dettagli.putExtra("id_bordero", id_bordero);
								startActivity(dettagli);
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

					} else {
						//CHECK SE C'E' RETE E FA L'INSERIMENTO IN DB O ONLINE
						if (haveConnectedMobile || haveConnectedWifi) {
							// With a network connected, no documents_states or
							// documents_attachments rows are written here. The document, or its
							// group, is only marked esitato='1', isNew='0', and RETE is stored as
							// "SI".
							controlloStati(String.valueOf(id_utente), id_azienda, id_bordero, id_documento, data_db, ora_fine, String.valueOf(secondi), note_esito, gestita2, motivazione_gestita, id_gestita, type_of_document, nome_selezionato, richiestaEsitazione);
							ConfermaEsitazione c = new ConfermaEsitazione(this);
							c.execute();
							// Any value other than "singleDocument" is handled as a group request.
							if (richiestaEsitazione.equals("singleDocument")) {
								String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
								db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
							} else {
								String group_code = "";
								// grouping is taken from the last matching row. With no match,
								// group_code stays "" and the next query selects documents whose
								// grouping is empty.
								Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

								while (gruppo.moveToNext()) {
									group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
								}
								gruppo.close();
								// Only esitato='0' documents are selected, so group members
								// already handled are skipped, and the UPDATE inside the loop
								// takes each one out of that set.
								Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
								while (recursive.moveToNext()) {
									String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
									db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
								}
							}
							SharedPreferences.Editor editor = DetailActivity.this.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit();
							editor.putString("RETE", "SI");
							editor.commit();
							Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
							startActivity(home);
						} else {
							// For request 1, RETE = "NO" is committed before the offline writes;
							// for request 1888 it is committed only after them.
							SharedPreferences.Editor editor = DetailActivity.this.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit();
							editor.putString("RETE", "NO");
							editor.commit();
							if (richiestaEsitazione.equals("singleDocument")) {
								int last_id = 0;
								// allegati_stringhe always ends with the encoding of the picture
								// just added, so index ultimo picks it for the td column, and the
								// attachment loop below writes only entries 0 to ultimo - 1. With
								// two pictures taken, the list holds 3 strings and ultimo is 2.
								int ultimo = allegati_stringhe.size() - 1;
								//GPS
								if (!marshMallowPermission.checkPermissionLocation()) {
									marshMallowPermission.requestPermissionForLocation();
									marshMallowPermission.requestPermissionCoarseLocation();
								} else {
									if (gpsTracker.canGetLocation()) {
										gpsTracker.getLocation();
										latitudine = String.valueOf(gpsTracker.latitude);
										longitudine = String.valueOf(gpsTracker.longitude);
										source = gpsTracker.source;
									} else {
										// The text "NULL", bound as a string, not an SQL NULL.
										latitudine = "NULL";
										longitudine = "NULL";
										source = "NULL";
									}
								}
								// FINE GPS

								String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
								INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
								// The state_id subquery gives NULL when no states row matches
								// company, document type, operation and id together; the existence
								// check above tests the id alone. date_hour joins the parts
								// without padding: ora_fine "14:05" and secondi 7 give "...
								// 14:05:7".
								db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
								Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(id_azienda, id_documento));
								// last_id ends as the id of the last row the cursor returns for
								// this company and document. It relies on the state just inserted
								// being returned last.
								while (id_doc_state.moveToNext()) {
									last_id = Integer.parseInt(id_doc_state.getString(0));
								}

								for (i = 0; i < ultimo; i++) {
									String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
									db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, last_id, allegati_stringhe.get(i)));
								}

								String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
								db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
								id_doc_state.close();
							} else {
								int last_id = 0;
								String group_code = "";
								// IMMENSO counts the group documents handled so far. Only the
								// first gets the picture in td and the attachment rows; the rest
								// get an empty td and no attachments.
								int IMMENSO = 0;
								Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

								while (gruppo.moveToNext()) {
									group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
								}
								gruppo.close();

								Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
								while (recursive.moveToNext()) {
									// Reset for each document, so a lookup with no rows stores
									// document_state_id 0 instead of the previous document's id.
									last_id = 0;
									int ultimo = allegati_stringhe.size() - 1;

									//GPS
									if (!marshMallowPermission.checkPermissionLocation()) {
										marshMallowPermission.requestPermissionForLocation();
										marshMallowPermission.requestPermissionCoarseLocation();
									} else {
										if (gpsTracker.canGetLocation()) {
											gpsTracker.getLocation();
											latitudine = String.valueOf(gpsTracker.latitude);
											longitudine = String.valueOf(gpsTracker.longitude);
											source = gpsTracker.source;
										} else {
											latitudine = "NULL";
											longitudine = "NULL";
											source = "NULL";
										}
									}
									// FINE GPS
									if (IMMENSO == 0) {
										String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
										INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
										db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
										System.out.println("INSERT_DOCUMENT_STATE => " + INSERT_DOCUMENT_STATE);

									} else {
										String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
										// td is the literal '' here, so the argument list has 14
										// values instead of 15.
										INSERT_DOCUMENT_STATE += "?, ?, '', ?, ?, ?);";
										db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, latitudine, longitudine, source));
										System.out.println("INSERT_DOCUMENT_STATE => " + INSERT_DOCUMENT_STATE);
									}
									// Looked up with the group document's own company and id, not
									// the opened document's.
									Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))));

									while (id_doc_state.moveToNext()) {
										last_id = Integer.parseInt(id_doc_state.getString(0));
									}

									if (IMMENSO == 0) {
										// This loop runs to size() rather than ultimo, so the
										// newest picture is stored both in td and among the
										// attachments of the first group document.
										for (i = 0; i < allegati_stringhe.size(); i++) {
											System.out.println("QUANTI SONO => " + i);
											String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
											db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), last_id, allegati_stringhe.get(i)));
										}
									}

									String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
									db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
									id_doc_state.close();
									IMMENSO++;
								}
							}

							Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
							startActivity(home);
						}
					}
				}
				else
				{
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(DetailActivity.this);
					}

					builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 7").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
							dettagli.putExtra("id_documento", id_documento);
							dettagli.putExtra("id_bordero", id_bordero);
							startActivity(dettagli);
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

			// Same flow as request 1. It uses a different photo source and quality, and message
			// numbers 9 and 10.
			if(requestCode == 1888 && resultCode == RESULT_OK) {
				SharedPreferences id = getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
				id_gestita = id.getString("ID", "");
				System.out.println("ACTIVITY RESULT");

				SharedPreferences pic = getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
				mCurrentPhotoPath = pic.getString("PATH","");
				System.out.println("PHOTO PATH => "+ mCurrentPhotoPath);

				// The full-size photo is read from the path saved under "PATH" and encoded at
				// quality 70; request 1 uses quality 60.
				Bitmap picture = handleBigCameraPhoto();
				allegati.add(picture);

				for (i = 0; i < allegati.size(); i++) {
					Bitmap bitmap = allegati.get(i);
					String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 70);
					allegati_stringhe.add(temp);
				}
				json_allegati = new JSONArray(allegati_stringhe);

				ConnectivityManager connectivytManager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] netInfo=connectivytManager.getAllNetworkInfo();

				for(NetworkInfo ni:netInfo){
					if(ni.getTypeName().equalsIgnoreCase("WIFI"))
						if(ni.isConnected())
							haveConnectedWifi=true;
						else
							haveConnectedWifi=false;
					if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
						if(ni.isConnected())
							haveConnectedMobile=true;
						else
							haveConnectedMobile=false;
				}

				System.out.println("ID_GESTITA_9 => " + id_gestita);
				SharedPreferences id2 = getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
				id_gestita = id2.getString("ID", "");
				gestita = id2.getString("gestita", "");
				motivazione_gestita = id2.getString("motivazione_gestita", "");

				if(id_gestita!=null && !id_gestita.equals("0") && !id_gestita.equals(" ") && !id_gestita.isEmpty()) {
					Cursor C_controlla_id = db.rawQuery("SELECT * FROM states WHERE id=?", sqlArgs(id_gestita));

					if (C_controlla_id.getCount() == 0) {
						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
						} else {
							builder = new AlertDialog.Builder(DetailActivity.this);
						}

						builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 10").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
								dettagli.putExtra("id_documento", id_documento);
								dettagli.putExtra("id_bordero", id_bordero);
								startActivity(dettagli);
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
					} else {
						//CHECK SE C'E' RETE E FA L'INSERIMENTO IN DB O ONLINE
						if (haveConnectedMobile || haveConnectedWifi)
						{
							controlloStati(String.valueOf(id_utente), id_azienda, id_bordero, id_documento, data_db, ora_fine, String.valueOf(secondi), note_esito, gestita2, motivazione_gestita, id_gestita, type_of_document, nome_selezionato, richiestaEsitazione);

							ConfermaEsitazione c = new ConfermaEsitazione(this);
							c.execute();

							if (richiestaEsitazione.equals("singleDocument")) {
								String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
								db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
							} else {
								SharedPreferences.Editor editor = getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit();
								editor.putBoolean("NET", false);
								String group_code = "";
								Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

								while (gruppo.moveToNext()) {
									group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
								}
								gruppo.close();
								Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
								while (recursive.moveToNext()) {
									String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
									db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
								}
							}
							SharedPreferences.Editor editor = DetailActivity.this.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit();
							editor.putString("RETE", "SI");
							editor.commit();
							Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
							startActivity(home);
						} else {
							if (richiestaEsitazione.equals("singleDocument")) {
								int last_id = 0;
								int ultimo = allegati_stringhe.size() - 1;

								//GPS
								if (!marshMallowPermission.checkPermissionLocation()) {
									marshMallowPermission.requestPermissionForLocation();
									marshMallowPermission.requestPermissionCoarseLocation();
								} else {
									if (gpsTracker.canGetLocation()) {
										gpsTracker.getLocation();
										latitudine = String.valueOf(gpsTracker.latitude);
										longitudine = String.valueOf(gpsTracker.longitude);
										source = gpsTracker.source;
									} else {
										latitudine = "NULL";
										longitudine = "NULL";
										source = "NULL";
									}
								}
								// FINE GPS

								String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
								INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
								db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
								Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(id_azienda, id_documento));
								while (id_doc_state.moveToNext()) {
									last_id = Integer.parseInt(id_doc_state.getString(0));
								}

								for (i = 0; i < ultimo; i++) {
									String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
									db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, last_id, allegati_stringhe.get(i)));
								}

								String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
								db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
								id_doc_state.close();

							} else {
								// In this branch every group document gets its own td and
								// attachment rows. The request 1 group branch writes them for the
								// first document only.
								int last_id = 0;
								String group_code = "";

								Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

								while (gruppo.moveToNext()) {
									group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
								}
								gruppo.close();

								Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
								while (recursive.moveToNext()) {
									last_id = 0;
									int ultimo = allegati_stringhe.size() - 1;

									//GPS
									if (!marshMallowPermission.checkPermissionLocation()) {
										marshMallowPermission.requestPermissionForLocation();
										marshMallowPermission.requestPermissionCoarseLocation();
									} else {
										if (gpsTracker.canGetLocation()) {
											gpsTracker.getLocation();
											latitudine = String.valueOf(gpsTracker.latitude);
											longitudine = String.valueOf(gpsTracker.longitude);
											source = gpsTracker.source;
										} else {
											latitudine = "NULL";
											longitudine = "NULL";
											source = "NULL";
										}
									}
									// FINE GPS
									System.out.println("ALLEGA STRINGHE => " + allegati_stringhe);
									String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
									INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
									db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
									Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))));

									while (id_doc_state.moveToNext()) {
										last_id = Integer.parseInt(id_doc_state.getString(0));
									}

									for (i = 0; i < ultimo; i++) {
										String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
										db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), last_id, allegati_stringhe.get(i)));
									}

									String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
									db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
									id_doc_state.close();
								}
							}
							SharedPreferences.Editor editor = DetailActivity.this.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit();
							editor.putString("RETE", "NO");
							editor.commit();

							Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
							startActivity(home);
						}
					}
				}
				else
				{
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(DetailActivity.this);
					}

					builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 9").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
							dettagli.putExtra("id_documento", id_documento);
							dettagli.putExtra("id_bordero", id_bordero);
							startActivity(dettagli);
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

			// Request 666 only stores the thumbnail bitmap. It is encoded when a later request 1
			// or 1888 result re-encodes the whole allegati list.
			if(requestCode == 666 && resultCode == RESULT_OK) {
				Bitmap picture = (Bitmap) data.getExtras().get("data");
				allegati.add(picture);
			}
		}

		/**
		 * Base64.DEFAULT splits the output into lines. decodeBase64 decodes with flag 0, which is
		 * the same DEFAULT and accepts those line breaks.
		 */
		public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
		{
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			image.compress(compressFormat, quality, byteArrayOS);
			return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
		}

		public static Bitmap decodeBase64(String input)
		{
			byte[] decodedBytes = Base64.decode(input, 0);
			return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		}

		/**
		 * Every value is bound as text through String.valueOf: 42 becomes "42" and a null
		 * reference becomes "null".
		 */
		private static String[] sqlArgs(Object... values)
		{
			String[] args = new String[values.length];
			for (int k = 0; k < values.length; k++) {
				args[k] = String.valueOf(values[k]);
			}
			return args;
		}
	}
