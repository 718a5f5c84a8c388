// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.repository;

import com.dinaa.DinaaException;

public class RepositoryException extends DinaaException
{
	private static final long serialVersionUID = 1L;

	public RepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
