/*
 * Runs an interactive console loop that edits the user and role data held by the UserManager
 * singleton. main builds the menu, prints the manager's file path and two header lines, then calls
 * runMenuCommand until it returns false. Each call prints the menu, with extra lines when roles
 * are enabled, reads one choice through FileUtils2.prompt and runs the matching branch: add a
 * user, add a user with an IP, list users, show a decoded file, turn roles on or off, list roles
 * or add a role. Branches that change data call save right after the change succeeds.
 */
package com.velronia.sradef.console;

import static unnamed.StringDecoder.decode;

import com.velronia.errors.CodedException;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.UserManager.ItemEntry;
import com.velronia.sradef.config.UserManager;

import java.util.List;

@SuppressWarnings("unchecked")
public class ConsoleMenu {
    /**
     * Set once in the constructor; every branch and main read and write through this shared
     * manager.
     */
    private UserManager siteManager;


    public ConsoleMenu() {
        super();
        siteManager = UserManager.getInstance();
    }

    /**
     * Prints the menu, reads the selected choice and runs it.
     *
     * @return false when the menu loop should stop
     */
    @SuppressWarnings("deprecation")
	private boolean runMenuCommand() {
        String selection;
        String userName;
        int userLevel;
        String password;
        String ip;

        // Read once to choose which menu lines to print; the listing branch checks the flag again
        // on its own.
        boolean rolesEnabled = siteManager.isRolesEnabled();

        System.out.println(decode("")); //$NON-NLS-1$
        System.out.println(decode("")); //$NON-NLS-1$
        System.out.println(decode("")); //$NON-NLS-1$
        System.out.println(decode("")); //$NON-NLS-1$

        if (rolesEnabled) {
            System.out.println(decode("")); //$NON-NLS-1$
            System.out.println(decode("")); //$NON-NLS-1$
            System.out.println(decode("")); //$NON-NLS-1$
        } else {
            System.out.println(decode("")); //$NON-NLS-1$
        }

        System.out.println(decode("")); //$NON-NLS-1$

        // The prompt result is kept in selection and compared against each branch in turn.
        // Matching the first choice returns false, which ends main's loop. A selection that
        // matches no branch falls through to return true, so the menu is shown again.
        if ((selection = FileUtils2.prompt(decode(""), decode(""))).equals(decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } else if (selection.equals("")) { //$NON-NLS-1$
            userName = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            password = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            ip = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                // A non-numeric level prints an error and returns false, which stops the whole
                // menu loop, and the user is not added.
                userLevel = Integer.parseInt(FileUtils2.prompt(decode(""), ""));
            } catch (NumberFormatException ex) {
                System.err.println(decode("")); //$NON-NLS-1$
                return false;
            }

            siteManager.addUser(userName, password, ip, userLevel);
            siteManager.save();

        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            userName = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            password = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            ip = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            // The boolean result decides the message, and save runs only when the add succeeded.
            if (siteManager.addUserWithIp(userName, password, ip)) {
                System.out.println(decode("")); //$NON-NLS-1$
                siteManager.save();
            } else {
                System.out.println(decode("")); //$NON-NLS-1$
            }
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            String[] users = siteManager.getUserNames();
            // A null array prints a message instead of a list; an empty array prints a count of
            // zero and no rows.
            if (users != null) {
                System.out.println(decode("") + users.length + decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                for (int i = 0; i < users.length; i++) {
                    // Each row joins the name, its level and its allowed IP with decoded
                    // separators; when roles are on, each role name is appended followed by a
                    // separator.
                    String output = users[i] + decode("") //$NON-NLS-1$
                            + siteManager.getUserLevel(users[i]) + decode("") //$NON-NLS-1$
                            + siteManager.getAllowedIp(users[i]) + decode(""); //$NON-NLS-1$
                    if (siteManager.isRolesEnabled()) {
                        List<ItemEntry> roles = siteManager.getRolesForUser(users[i]);
                        output += decode("");
                        for (int j = 0; j < roles.size(); j++) {
                            output += roles.get(j).getName() + decode(""); //$NON-NLS-1$
                        }
                    }
                    System.out.println(output);
                }
                System.out.println(""); // $NON-NLS //$NON-NLS-1$
            } else {
                System.out.println(decode("")); //$NON-NLS-1$
            }
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            String encFileName = FileUtils2.prompt(decode(""), ""); //$NON-NLS-1$//$NON-NLS-2$
            System.out.println(""); //$NON-NLS-1$
            // Only names ending in FileCipher.SUFFIX are read and decoded. Other names, and a
            // CodedException from readDecoded, both print the name shortened to 32 characters.
            if (encFileName.endsWith(FileCipher.SUFFIX)) {
                try {
                    System.out.println(decode("") + FileUtils2.readDecoded(encFileName)); //$NON-NLS-1$
                } catch (CodedException ex) {
                    System.out.println(decode("") + FileUtils2.shorten(encFileName, 32)); //$NON-NLS-1$
                }
            } else {
                System.out.println(decode("") + FileUtils2.shorten(encFileName, 32)); //$NON-NLS-1$
            }
            System.out.println(""); //$NON-NLS-1$
            System.out.println(""); //$NON-NLS-1$
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            // The public roles are ensured before save, so the saved state already includes them.
            siteManager.setRolesEnabled(true);
            siteManager.ensurePublicRoles();
            siteManager.save();
            System.out.println(decode("")); //$NON-NLS-1$
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            siteManager.setRolesEnabled(false);
            siteManager.save();
            System.out.println(decode("")); //$NON-NLS-1$
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            List<String> roles = siteManager.getRoleDescriptions();
            for (int i = 0; i < roles.size(); i++) {
                System.out.println(roles.get(i));
            }
        } else if (selection.equals(decode(""))) { //$NON-NLS-1$
            String roleName = FileUtils2.prompt(decode(""), "");
            String levelText = FileUtils2.prompt(decode(""), "");

            // The role is added and saved only when the name is non-empty and the level text
            // passes isNumeric; otherwise the input is silently ignored.
            if (roleName.length() > 0 && FileUtils2.isNumeric(levelText)) {
                siteManager.addRole(roleName, Integer.parseInt(levelText));
                siteManager.save();
            }

        }
        return true;
    }

    /**
     * Program starts here.
     */
    public static void main(String[] args) {
        ConsoleMenu config = new ConsoleMenu();
        System.out.println(decode("") + config.siteManager.getFilePath());
        System.out.println(decode(""));//$NON-NLS-1$
        System.out.println(decode(""));//$NON-NLS-1$
        // A decoded line is printed between commands; the loop ends only when runMenuCommand
        // returns false.
        while (config.runMenuCommand()) {
            System.out.println(decode(""));//$NON-NLS-1$
        }
    }
}
