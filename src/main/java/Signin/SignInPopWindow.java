/*
 * Builds a popup that lists game areas with checkboxes and runs sign-in for the checked ones.
 * Tapping a row toggles its checkbox and records the state by position in the static
 * GameAreaAdapter.isSelected map, which AsyncSignin reads. The sign-in button needs at least one
 * true entry. It then shows a progress dialog and starts AsyncSignin over the list. On completion
 * it swaps the progress dialog for an alert that lists each reported area as a success or a
 * failure.
 */
package Signin;

import Common.GameAreaAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanlavo.m.android.Activity.ActivityBase;
import com.lanlavo.m.android.R;

public class SignInPopWindow {

	private View _parent;
	private Context _context;
	private PopupWindow window;

	private ListView list;

	public SignInPopWindow(Context context, View parent) {
		super();
		_parent = parent;
		_context = context;
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View signInView = inflater.inflate(R.layout.signin, null);
		list = signInView.findViewById(R.id.listSignin);

		if (window == null) {
			// Sized to the parent's current dimensions, so the parent must already be laid out.
			window = new PopupWindow(signInView, parent.getWidth(),
					parent.getHeight());
			Button btnClose = signInView.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					window.dismiss();
				}
			});
			Button btnPopSignin = signInView
					.findViewById(R.id.btnPopSignin);
			btnPopSignin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean oneChecked = false;
					// The map can hold false entries for rows that were unchecked again, so only a
					// true value counts as a selection.
					for (int i : GameAreaAdapter.isSelected.keySet()) {
						if (GameAreaAdapter.isSelected.get(i)) {
							oneChecked = true;
							break;
						}
					}
					if (oneChecked) {
						final ProgressDialog pDialog = new ProgressDialog(
								_context, 0);
						pDialog.setCancelable(true);
						pDialog.setTitle("签到");
						pDialog.setMessage("正在签到...");
						pDialog.show();
								
						final AsyncSignin aSigin=new AsyncSignin(list);
						// The callback comes through AsyncSignin's Handler on this thread, which
						// lets it create and show dialogs directly.
						aSigin.Signin(new AsyncSignin.OnSigninCompleted() {
							
							@Override
							public void onSigninCompleted(AsyncSignin.SigninResult[] results) {
								pDialog.dismiss();
								
								AlertDialog dialog = new AlertDialog.Builder(_context)
								.create();
								dialog.setTitle("签到结果");
								StringBuilder sBuilder=new StringBuilder();
								// Null entries are positions that were not selected or that failed
								// before a result object was made; they are left out.
								for (AsyncSignin.SigninResult rs : results) {
									
									if(rs!=null){
										// Code 0 covers both an explicit CODE=0 and a reply that
										// had no CODE value.
										if(rs.getCode()==0)
											sBuilder.append(rs.getGameArea()+"签到成功!\n");
										else
										{
											sBuilder.append(rs.getGameArea()+"签到失败："+rs.getMessage()+"\n");
										}
									}
								}
								
								dialog.setMessage(sBuilder.toString());
								dialog.show();
							}
						});
					} else {
						ActivityBase.showInfo(_context, "至少要选择一个游戏区");
					}

				}
			});

			try {

				GameAreaAdapter adapter = new GameAreaAdapter(context);
				list.setAdapter(adapter);
				list.setItemsCanFocus(false);
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Relies on the adapter storing its ViewHolder as each row's tag.
						GameAreaAdapter.ViewHolder vHollder = (GameAreaAdapter.ViewHolder) view
								.getTag();
						vHollder.cBox.toggle();
						// The key is the adapter position, which is the same index AsyncSignin
						// uses with getItemAtPosition.
						GameAreaAdapter.isSelected.put(position,
								vHollder.cBox.isChecked());

					}
				});

			} catch (Exception e) {
				// If adapter setup throws, the list stays empty, but the popup still opens and
				// closes normally.
				Log.d("List填充", e.toString());
			}

			window.setFocusable(true);
			window.update();
		}

	}

	public void show() {
		window.showAtLocation(_parent, Gravity.CENTER, 0, 0);
	}

}
