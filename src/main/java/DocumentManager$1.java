/**
 * Holds no members.
 */
public class DocumentManager$1
{
}
