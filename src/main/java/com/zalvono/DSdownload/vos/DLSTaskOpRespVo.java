package com.zalvono.DSdownload.vos;

/**
 * Reply of Task pause/resume/delete. Its data is an array of {id, error} that no caller reads,
 * so it is left undeclared.
 */
public class DLSTaskOpRespVo extends BasicVo {
}
