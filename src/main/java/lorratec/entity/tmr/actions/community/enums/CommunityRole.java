package lorratec.entity.tmr.actions.community.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Enum that handles all possible roles that are managed inside TM-Community
 * All roles should be come with the group of the user
 */
public enum CommunityRole
{
  /**
   * Default for unknown, blank or null role strings; get() falls back to it, so it grants none of
   * the sender, emergency or manager checks.
   */
  NONE( "none" ),
  SENDER( "sender" ),
  EMERGENCY( "emergency_viewer" ),
  EMERGENCY_AND_SENDER( "emergency_sender" ),
  MANAGER( "manager" );

  private final String role;


  /**
   * The string passed here is what get() and the comma-separated parsing compare against, ignoring
   * case.
   */
  CommunityRole( String role )
  {
    this.role = role;
  }


  public String getRole()
  {
    return role;
  }


  /**
   * @param value String that identify the desire
   * @return Return the enum value based of the string representation of the role. If no match, the None Role will be reteurn
   */
  public static CommunityRole get( final String value )
  {
    // equalsIgnoreCase returns false for a null argument, so get(null) falls through to NONE
    // instead of throwing.
    for( final CommunityRole field : CommunityRole.values() )
    {
      if( field.getRole().equalsIgnoreCase( value ) )
      {
        return field;
      }
    }

    return NONE;
  }


  /**
   * Return a boolean that define if the role or roles has the sender role
   *
   * @param role role or roles of the user
   * @return true if there is a role sender in the string
   */
  public static boolean hasAtLeastSenderRole( final String role )
  {
    // A null input gives an empty list, so a null role string yields false without reaching get().
    final List<String> roles = convertStringToListOfRoles( role );

    for( final String singleRole : roles )
    {
      // Unknown entries map to NONE and are simply skipped; one matching entry is enough.
      final CommunityRole communityRole = CommunityRole.get( singleRole );
      if( hasAtLeastSenderRole( communityRole ) )
      {
        // If one hit correspond return true
        return true;
      }
    }

    return false;
  }


  /**
   * Return a boolean that define if the role or roles has the sender role
   *
   * @param communityRole role or roles of the user
   * @return true if there is a role sender in the string
   */
  public static boolean hasAtLeastSenderRole( final CommunityRole communityRole )
  {
    // MANAGER counts as a sender, so managers pass this check without listing the sender role.
    return ( communityRole != null && ( communityRole == CommunityRole.SENDER || communityRole == CommunityRole.EMERGENCY_AND_SENDER || communityRole == CommunityRole.MANAGER ) );
  }


  /**
   * Return a boolean that define if the role or roles has the emergency role
   *
   * @param role role or roles of the user
   * @return true if there is a role emergency in the string
   */
  public static boolean hasEmergencyRole( final String role )
  {
    final List<String> roles = convertStringToListOfRoles( role );

    for( final String singleRole : roles )
    {
      final CommunityRole communityRole = CommunityRole.get( singleRole );
      if( hasEmergencyRole( communityRole ) )
      {
        return true;
      }
    }

    return false;
  }


  /**
   * Return a boolean that define if the role or roles has the emergency role
   *
   * @param communityRole role or roles of the user
   * @return true if there is a role emergency in the string
   */
  public static boolean hasEmergencyRole( final CommunityRole communityRole )
  {
    // MANAGER also implies the emergency role, as does EMERGENCY_AND_SENDER.
    return ( communityRole != null && ( communityRole == CommunityRole.EMERGENCY || communityRole == CommunityRole.EMERGENCY_AND_SENDER || communityRole == CommunityRole.MANAGER ) );
  }


  /**
   * Return a boolean that define if the role or roles has the manager role
   *
   * @param role role or roles of the user
   * @return true if there is a role manager in the string
   */
  public static boolean hasManagerRole( final String role )
  {
    final List<String> roles = convertStringToListOfRoles( role );

    for( final String singleRole : roles )
    {
      final CommunityRole communityRole = CommunityRole.get( singleRole );
      if( hasManagerRole( communityRole ) )
      {
        return true;
      }
    }

    return false;
  }


  /**
   * Return a boolean that define if the role or roles has the manager role
   *
   * @param communityRole role or roles of the user
   * @return true if there is a role manager in the string
   */
  public static boolean hasManagerRole( final CommunityRole communityRole )
  {
    // Only MANAGER matches; no combined role includes it.
    return ( communityRole != null && communityRole == CommunityRole.MANAGER );
  }


  /**
   * Convert a string with all presence role (or simple one) to a list of roles
   *
   * @param role Role or roles
   * @return List of roles
   */
  private static List<String> convertStringToListOfRoles( final String role )
  {
    if( role == null )
    {
      return new ArrayList<>();
    }

    // Entries are trimmed so "sender, manager" matches both roles. Empty pieces such as those from
    // "a,,b" become "" and resolve to NONE.
    return Stream.of( role.split( "," ) )
                 .map( String::trim )
                 .collect( Collectors.toList() );
  }
}
