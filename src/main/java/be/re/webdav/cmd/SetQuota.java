/*
 * Shows the current quota of a single resource in a form and writes a new value to the
 * "urn:be-re:dav" quota-total-bytes live property. main reads the property under the busy
 * indicator and puts it into the "quota" field. It then opens a dialog whose ProcessFields
 * callback validates the entry and calls setQuota only when the number differs from the current
 * one.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class SetQuota
{

	public static void main(String[] p_args)
		 throws Exception
	{
		// The command works on exactly one URL; zero or several arguments are reported as an
		// error.
		if (p_args.length != 1) {
			Util.report(null, Util.getResource("err_one_url"), true);
			return;
		}
		ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client client = new Client();
		Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(SetQuota.class.getResource("forms/set_quota.xml").toString());
		URL url = new URL(p_args[0]);
		String currentQuota;
		try {
			Uivi.startBusy();
			currentQuota = client.getSimpleLiveProperty(url, new ExpandedName("urn:be-re:dav", "quota-total-bytes"));
			be.re.gui.form.Util.setField(form, "quota", currentQuota);
		}
		catch (Exception ex) {
			be.re.util.Util.printStackTrace(ex);
			Util.report(url, ex);
			return;
		}
		finally {
			Uivi.endBusy();
		}
		(new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_set_quota"), form, false, res, SetQuota.class.getResource(res.getString("help_set_quota")), Uivi.getHelpMenuBar())).open(
			new be.re.gui.form.SimpleFormDialog.ProcessFields() {
				public boolean process(Map p_fields)
				{
					try {
						if (p_fields != null && p_fields.get("quota") != null)
							try {
								long quota = Long.parseLong((String)((Object [])p_fields.get("quota"))[0]);
								// -1 is accepted and anything lower is rejected; for example, "-2"
								// is reported as not a quota and process returns false.
								if (quota < -1L) {
									Util.report(url, Util.getResource("err_not_a_quota"), true);
									return false;
								}
								// The write is skipped when the entry equals the stored value,
								// e.g. "1000" against "1000". A non-numeric stored value always
								// leads to a write.
								if (!be.re.util.Util.isLong(currentQuota) || quota != Long.parseLong(currentQuota))
									setQuota(url, quota, client);
							}
							catch (NumberFormatException ex) {
								// Input such as "10GB" or an empty field fails Long.parseLong and
								// is reported the same way as a negative value.
								Util.report(url, Util.getResource("err_not_a_quota"), true);
								return false;
							}
							catch (Exception ex) {
								Util.report(url, ex);
								return false;
							}
						return true;
					}
					catch (IOException ex) {
						// process cannot throw checked exceptions, so an IOException from
						// reporting is wrapped in a RuntimeException.
						throw new RuntimeException(ex);
					}
				}
			}
		);
	}

	private static void setQuota(URL p_url, long p_quota, Client p_client)
		throws Exception
	{
		try {
			Uivi.startBusy();
			// The quota goes to the server as a decimal string; the busy indicator is ended even
			// if the write fails.
			p_client.setSimpleLiveProperty(p_url, new ExpandedName("urn:be-re:dav", "quota-total-bytes"), String.valueOf(p_quota));
		}
		finally {
			Uivi.endBusy();
		}
	}

}
