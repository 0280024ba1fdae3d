package incredible.apps.snipnshare.utils;

/**
 * Shared by the services; holds no members.
 */
public interface IConstants {
}
