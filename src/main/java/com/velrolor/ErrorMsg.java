/*
 * Holds one error record as five independent strings, each written and read through its own setter
 * and getter, and toString joins all five into one line.
 */
package com.velrolor;

/**
 * Package-private, so only classes in com.velrolor can use it; there is no constructor, so every
 * field starts null.
 */
class ErrorMsg {

    private String ErrorCode;    //错误代码
    private String ErrorMessage; //错误信息
    private String ErrorEnglish; //英文错误原因
    private String ErrorChinese; //中文错误原因
    private String ErrorChineseDesc; //错误描述

    public String getErrorCode() {
        return ErrorCode;
    }

    /**
     * Stores the value unchecked, so null or empty codes are kept.
     */
    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }

    public String getErrorEnglish() {
        return ErrorEnglish;
    }

    public void setErrorEnglish(String errorEnglish) {
        ErrorEnglish = errorEnglish;
    }

    public String getErrorChinese() {
        return ErrorChinese;
    }

    public void setErrorChinese(String errorChinese) {
        ErrorChinese = errorChinese;
    }

    public String getErrorChineseDesc() {
        return ErrorChineseDesc;
    }

    public void setErrorChineseDesc(String errorChineseDesc) {
        ErrorChineseDesc = errorChineseDesc;
    }


    @Override
    public String toString() {
        // Concatenation prints any unset field as the text "null" instead of failing.
        return "ErrorMsg To String(ErrorCode :+" + ErrorCode + "   ErrorMessage:"
                + ErrorMessage + "   ErrorEnglish:" + ErrorEnglish + "   ErrorChinese"
                + ErrorChinese + "   ErrorChineseDesc:" + ErrorChineseDesc + ")";
    }


}
