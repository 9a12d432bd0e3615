/*
 * Registered as a JAX-RS provider, turns each DCAPIException a resource throws into a JSON
 * response carrying the exception's status, its error code as text, and its message key resolved
 * by I18N with the exception's arguments.
 */
package com.me.rmm.license.api.v1;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/** A DCAPIException reaches the caller as its HTTP status, with its error code and translated message. */
@Provider
public class DCAPIExceptionMapper implements ExceptionMapper<DCAPIException> {

    @Override
    public Response toResponse(DCAPIException exception) {
        // A LinkedHashMap keeps errorCode ahead of errorMsg in the JSON.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("errorCode", String.valueOf(exception.getErrorCode()));
        body.put("errorMsg", I18N.getMsg(exception.getErrorMsgKey(), exception.getArgs()));
        return Response.status(exception.getStatus()).type(MediaType.APPLICATION_JSON).entity(body).build();
    }
}
