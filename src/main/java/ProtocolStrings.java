/**
 * Protocol string tables.
 */
public interface ProtocolStrings {

  /**
   * Each entry's array position is the index written beside it, so inserting or removing an entry
   * shifts every later index. The request and response code writes and matches several of these
   * names as literals: "request" as the tag opened and closed by writeRequest, and "presence",
   * "address", "location", "message", "error" and "image" as the tags its parsers stop at or
   * descend into.
   */
  final static String[] tagNames = {
                        ///// basic stuff
    "clientfeed",       /* 0 */
    "client",           /* 1 */
    "update",           /* 2 */
    "push",             /* 3 */
    "request",          /* 4 */
    "response",         /* 5 */
    "param",            /* 6 */
    "error",            /* 7 */
                        ///// xml tag types
    "presence",         /* 8 */
    "address",          /* 9 */
    "location",         /* 10 */
    "contact",          /* 11 */
    "lsentry",          /* 12 */
    "message",          /* 13 */
    "data",             /* 14 */
    "image",            /* 15 */
    "stats",            /* 16 */
    "lifestream",       /* 17 */
    "event",            /* 18 */
    "summary",          /* 19 */
    "profile",          /* 20 */
    "onlinelives",      /* 21 */
    "onlinelife",       /* 22 */
  };
  
  /* Attribute names and enumerated attribute values in one table. */
  final static String[] attributeNames = {
                                "id",           /* 0 */
                                "action",       /* 1 */
                                "responsesize", /* 2 */
                                "continuation", /* 3 */
                                "name",         /* 4 */
                                "clientid",     /* 5 */
                                "clientver",    /* 6 */
                                "locale",       /* 7 */
                                "platform",     /* 8 */
                                "gmtoffset",    /* 9 */
                                "lat",          /* 10 */
                                "long",         /* 11 */
                                "cellid",       /* 12 */
                                "iconid",       /* 13 */
                                "date",         /* 14 */
                                "profilepath",  /* 15 */
                                "availability", /* 16 */
                                "availability_UNKNOWN",    /* 17 */
                                "availability_AVAILABLE",
                                "availability_BUSY",
                                "availability_OFFLINE",
                                        "type",         /* 21 */
                                        "type_HOME",
                                        "type_WORK",
                                        "type_PROFILE_PICTURE",     /* 24 */
                                        "type_TAGGED_IN",
                                        "type_ALBUM_PICTURE",
                                        "type_ICON",        /* 27 */
                                        "force_TRUE",
                                        "force_FALSE",
                                "uid",          /* 30 */
                                        "status_OK",
                                        "status_ERROR",
                                        "status_ERROR",
                                "contactid",    /* 34 */
                                "lac",          /* 35 */
                                "mcc",          /* 36 */
                                "mnc",          /* 37 */
                                "signalstrength", /* 38 */
                                "uri",          /* 39 */
                                        "user_TRUE",
                                        "user_FALSE",
                                        "type_PHONE_MODEL",
                                        "type_STREAM_EXTERNAL",
                                "timestamp",    /* 44 */
                                "placesize",    /* 45 */
                                "mapsize",      /* 46 */
                                "zoom",         /* 47 */
                                "startdatetime",/* 48 */
                                "enddatetime",  /* 49 */
                                        "isallday_TRUE", /* 50 */
                                        "isallday_FALSE",
                                        "sharing_EXACT",
                                        "sharing_CITY",
                                        "sharing_COUNTRY",
                                        "sharing_NOTHING",
                                "accuracy",     /* 56 */
                                        "mapping_HEX",
                                        "mapping_INT",
                                        "reserved_future_1",
                                        "reserved_future_2",  /* 60 */
                                        "reserved_future_3",
                                        "geosource_MANUAL",
                                        "geosource_GPS",
                                        "geosource_SERVER",
  };
  
  /**
   * Six markup names, with each position noted beside the entry as in the other index-annotated
   * tables; "text" takes index 0 and "space" index 5.
   */
  final static String[] htmlTags = {
                      "text",   /* 0 */
                      "b",      /* 1 */
                      "i",      /* 2 */
                      "col",    /* 3 */
                      "br",     /* 4 */
                      "space",  /* 5 */
  };
  
  /**
   * The same three strings, in the same order, as the status entries that follow "uid" in
   * attributeNames.
   */
  final static String[] statusValues = {
                              "status_OK",     /* 0 */
                              "status_ERROR",  /* 1 */
                              "status_ERROR",  /* 2 */
  };
  
  /**
   * BaseRequest.parseImageRecord passes this table to firstAvailable and compares the result with
   * == against literals, which match by reference because Java interns string literals. The result
   * maps to an Icon type byte: PROFILE_PICTURE 10, TAGGED_IN 20, ALBUM_PICTURE 30, PHONE_MODEL 60,
   * STREAM_EXTERNAL 70, and ICON or anything else 40. A new entry added here without its own
   * branch there is therefore stored as 40.
   */
  final static String[] pictureTypes = {
                        "type_PROFILE_PICTURE",
                        "type_TAGGED_IN",
                        "type_ALBUM_PICTURE",
                        "type_ICON",
                        "type_PHONE_MODEL",
                        "type_STREAM_EXTERNAL",
  };
  
  /**
   * parseAddress uses the matched type to pick the target: "type_HOME" fills addressHome and
   * "type_WORK" fills addressWork. With no match, the nested location is skipped, and parsing
   * reads on to the closing address tag.
   */
  final static String[] addressTypes = {
                      "type_HOME",
                      "type_WORK",
  };
  
  /**
   * parseContactPresence maps the matched value to a byte: OFFLINE 0, AVAILABLE 1, BUSY 2, UNKNOWN
   * 3, and any other value 3. Array order does not follow those codes; UNKNOWN is first here but
   * becomes 3. When firstAvailable yields null, the plain "availability" attribute is read
   * instead, with ONLINE in place of AVAILABLE.
   */
  final static String[] availabilityValues = {
                              "availability_UNKNOWN",
                              "availability_AVAILABLE",
                              "availability_BUSY",
                              "availability_OFFLINE",
  };
  
  /**
   * Two boolean flag values, spelled exactly as the "user_" entries of attributeNames.
   */
  final static String[] userFlags = {
                        "user_TRUE",
                        "user_FALSE",
  };
  
  /**
   * Two boolean flag values, spelled exactly as the "force_" entries of attributeNames.
   */
  final static String[] forceFlags = {
                      "force_TRUE",
                      "force_FALSE",
  };
  
  /**
   * Two boolean flag values, spelled exactly as the "isallday_" entries of attributeNames, where
   * "isallday_TRUE" sits at index 50.
   */
  final static String[] allDayFlags = {
                       "isallday_TRUE",
                       "isallday_FALSE",
  };
  
  
  /**
   * Two key names; unlike the flag tables, neither appears in attributeNames.
   */
  final static String[] paletteKeys = {
                         "rgb",
                         "count",
  };

  
  /**
   * Groups follow the prefixed tables with the prefix removed. Indices 0 to 3 follow
   * availabilityValues, 4 and 5 follow addressTypes, and 6 to 9 follow the first four
   * pictureTypes, so an entry added to those tables without a matching change here shifts the
   * noted indices 9 and 10.
   */
  final static String[] enumNames = {
                   /* availability */
                   "UNKNOWN",             /*  0 */
                   "AVAILABLE",
                   "BUSY",
                   "OFFLINE",              /*  3 */
                   /* address types */
                   "HOME",
                   "WORK",
                   /* picture types */
                   "PROFILE_PICTURE",
                   "TAGGED_IN",
                   "ALBUM_PICTURE",
                   "ICON",                 /* 9 */
                   /* status */
                   "ERROR",                /* 10 */
                   "FATAL",
  };
  
  
  /**
   * A table with length zero.
   */
  final static String[] noStrings = {};
  
}
