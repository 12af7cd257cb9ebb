/*
 * Runs product registration. It shows a form, then either sends the submitted contact details to a
 * remote registration URL taken from SettingsStore or checks a key entered by hand with
 * LicenseChecker. On success both paths write the company and the returned or entered value to
 * SettingsStore, clear userCount, save, reload LicenseLimits and forward to "config". Any failure
 * ends on the manual registration page.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegistrationPage extends BaseServlet {
  private String registerPage = "Register.jsp";
  private String manualPage = "RegistrationManual.jsp";
  private String companyParam = "company";
  /**
   * companyParam and emailParam serve both as request parameter names in verifyAndSave and as the
   * SettingsStore keys written on success.
   */
  private String emailParam = "";
  
  public RegistrationPage() {
    super();
  }
  
  @Override
  public boolean process() {    
    String act = request.getParameter(unnamed.A.F(""));
    if (act != null && act.equals(""))
    	validateAndRegister();
    else if (act != null && act.equals(unnamed.A.F("")))
      verifyAndSave();
    else
      showRegisterPage();
    // Returns false on every path.
    return false;
  }

  private void showRegisterPage() {
    // The admin email defaults to an empty string when it is not set.
    request.setAttribute(unnamed.A.F(""), SettingsStore.getInstance().getString("adminEmail", ""));
    forward(registerPage);
  }

  private void validateAndRegister() {
	  String firstName = request.getParameter(unnamed.A.F(""));
	  String lastName = request.getParameter(unnamed.A.F(""));
	  String company = request.getParameter(companyParam);
	  String emailAddress = request.getParameter(unnamed.A.F(""));
    String mobile = request.getParameter(unnamed.A.F(""));
    StringBuffer error = new StringBuffer();
    // Every check runs and appends its message, so the form shows all problems at once.
    if (firstName == null || firstName.trim().length() == 0)
    	error.append(unnamed.A.F(""));
    if (lastName == null || lastName.trim().length() == 0)
      error.append(unnamed.A.F(""));
    if (company == null || company.trim().length() == 0)
      error.append(unnamed.A.F(""));
    if (emailAddress == null || emailAddress.trim().length() == 0 || !AddressUtils.isValidAddress(emailAddress))
      error.append(unnamed.A.F(""));
    if (error.length() > 0) {
      request.setAttribute(unnamed.A.F(""), error.toString());
      showRegisterPage();
    } else {
    	// When a license file already exists, a suffix is appended to the company before it is
    	// sent.
    	if (new LicenseChecker().getLicenseFile().exists())
        company += unnamed.A.F("");
    	registerWithServer(firstName, lastName, company, emailAddress, mobile);
    }
  }

  private void registerWithServer(String firstName, String lastName, String company, String emailAddress, String mobile) {
    try {
      // Each value is URL-encoded as UTF-8 and joined behind fixed parameter prefixes; the company
      // is trimmed before encoding.
      String queryString = unnamed.A.F("")+URLEncoder.encode(firstName, "UTF-8") +
      unnamed.A.F("")+URLEncoder.encode(lastName, "UTF-8") +
      unnamed.A.F("")+URLEncoder.encode(company.trim(), "UTF-8") +
      unnamed.A.F("")+URLEncoder.encode(mobile, "UTF-8") +
      unnamed.A.F("")+URLEncoder.encode(emailAddress, "UTF-8") +
      unnamed.A.F("");
      String url1 = SettingsStore.getInstance().getString(unnamed.A.F(""));
      String url = url1 + queryString;
      // The server's response is taken as the email address. It is accepted only when it is
      // non-null and, ignoring case, does not start with a set prefix; otherwise control falls
      // through to the manual page.
      String derivedEmailAddress = FileUtils2.fetch(url);
      // validate
      
      if (derivedEmailAddress != null && !derivedEmailAddress.toLowerCase().startsWith(unnamed.A.F(""))) {
        SettingsStore.getInstance().setValue(companyParam, company, (short) 1);
        SettingsStore.getInstance().setValue(emailParam, derivedEmailAddress.trim(), (short) 1);
        SettingsStore.getInstance().setValue("userCount", "", (short) 2);
      	SettingsStore.getInstance().save();
        // Limits are reloaded after the save so they reflect the values just stored.
        LicenseLimits.getInstance().load();
        dispatcher.forward("config", request, response);
        return;
      }
    } catch (CodedException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
    } catch (ServiceException se) {
      PerfLog.log2(PerfLog.ERROR, this, se.getMessage(), se);        
    } catch (UnsupportedEncodingException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
    }        
    showManualPage();
  }
  
  private void showManualPage() {
    forward(manualPage);
  }
  
  private void verifyAndSave() {
    String company = request.getParameter(companyParam);
    String key = request.getParameter(emailParam);
    int userCount = new LicenseManager().getUserCount();
    // verify returns a long, and any value of 1 or more counts as a valid key for this company and
    // user count.
    long diff = new LicenseChecker().verify(key, company, userCount);
    if (diff >= 1) {
      try {
        SettingsStore.getInstance().setValue(companyParam, company, (short) 1);
        SettingsStore.getInstance().setValue(emailParam, key, (short) 1);
        SettingsStore.getInstance().setValue("userCount", "", (short) 2);
        SettingsStore.getInstance().save();
        LicenseLimits.getInstance().load();
        dispatcher.forward("config", request, response);
        return;
      } catch (ServiceException se) {
        // A failed save returns without forwarding or setting a message.
        return;
      }
    }
    // An invalid key sets a message and goes back to the manual page.
    request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
    showManualPage();
  }
}
