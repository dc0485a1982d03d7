/**
 * Handles the result of a contact load: when profile.importFromRecord accepts the loaded
 * ContactInfo, the updated profile is saved under "ownprofile" in the "generalsettings" store and
 * pushed to the owner's phone book. A teardown is passed on to that same phone book.
 */
final class OwnProfileListener implements LoadListener {

    private final ContactRecord profile;
    private final ContactManager owner;

    OwnProfileListener(ContactManager owner, ContactRecord profile) {
        this.owner = owner;
        this.profile = profile;
    }

    public final void onResult(Object result) {
        ContactInfo contact = (ContactInfo)result;
        if (profile.importFromRecord(contact)) {
            PreferenceStore.getInstance("generalsettings").putValue("ownprofile", profile);
            // The owner may have no phone book, so both callers look it up and check for null
            // first.
            if (ContactManager.getPhoneBook(owner)!=null) {
                ContactManager.getPhoneBook(owner).updateContacts(new ContactRecord[]{profile});
            }
        }
    }

    public final void destroy(byte status, String message) {
        if (ContactManager.getPhoneBook(owner)!=null) {
            ContactManager.getPhoneBook(owner).destroy(status, message);
        }
    }
}
